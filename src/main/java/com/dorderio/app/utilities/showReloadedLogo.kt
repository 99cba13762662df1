/*
 * Displays the given drawable in this image view through setImageDrawable.
 */
package com.dorderio.app.utilities

import android.widget.ImageView
import android.graphics.drawable.Drawable

private suspend fun ImageView.showReloadedLogo(drawable: Drawable) = setImageDrawable(drawable)
