/*
 * Puts the given bitmap, null included, straight into the holder's thumb view.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap

internal object ThumbBitmapSetter : (LicensePayment.ViewHolder, Bitmap?) -> Unit {
    override fun invoke(holder: LicensePayment.ViewHolder, bitmap: Bitmap?) {
        holder.thumb.setImageBitmap(bitmap)
    }
}
