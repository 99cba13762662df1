package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * Fills a swatch drawable with [color] as setDrawableBackgroundColor does (bordered when it is too
 * close to [oppositeColor], the colour around it); a colour of 0 counts as unset and leaves the
 * drawable's own default look.
 */
fun Drawable.setDrawableBackgroundColorOrDefault(color: Int, oppositeColor: Int, context: Context?) {
    if (color != 0)
        setDrawableBackgroundColor(this, color, oppositeColor, context)
}
