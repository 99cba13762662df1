/*
 * Reloads a thumbnail from the stored url at the width and height of a bitmap already received. It
 * loads at high priority, center-crops toward the top-start edge and sets the fetched bitmap on
 * the holder's thumb.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.view.Gravity
import androidx.core.view.GravityCompat
import com.dorderio.app.model.Size
import com.dorderio.core.util.fetch
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.squareup.picasso.Picasso

internal class ThumbSizeLoader(private val url: String) : (LicensePayment.ViewHolder, Bitmap?) -> Unit {
    override fun invoke(viewHolder: LicensePayment.ViewHolder, bitmap: Bitmap?) {
        // With no bitmap there is no size, so nothing is loaded.
        bitmap?.let { Size(it.width, it.height) }?.let { size ->
            loadPath(url, Picasso.Priority.HIGH)
                .resizeTo(size.currentWidth, size.currentHeight)
                .centerCrop(Gravity.TOP or GravityCompat.START)
                .fetch(viewHolder) { holder, thumbBitmap -> holder.thumb.setImageBitmap(thumbBitmap) }
        }
    }
}
