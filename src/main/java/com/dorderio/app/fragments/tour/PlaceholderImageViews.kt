package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Picasso

/**
 * Shows an image placeholder: child 0 is the image, child 1 the hint shown while the placeholder
 * has no image ([url] null or empty).
 */
internal fun bindImagePlaceholder(v: ViewGroup?, url: String?) {
    val iv = v?.getChildAt(0) as? ImageView ?: return
    v.getChildAt(1)?.visibility = if (url.isNullOrEmpty()) View.VISIBLE else View.GONE

    if (url.isNullOrEmpty())
        iv.setImageDrawable(null)
    else
        Picasso.get().load(url).fit().centerInside().into(iv)
}
