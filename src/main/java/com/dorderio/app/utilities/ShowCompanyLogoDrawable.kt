/*
 * Sets the given drawable as this ImageView's image.
 */
package com.dorderio.app.utilities

import android.graphics.drawable.Drawable
import android.widget.ImageView

fun ImageView.showCompanyLogoDrawable(drawable: Drawable) {
    setImageDrawable(drawable)
}
