package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.utilities.LogoDrawable

/**
 * Suspends only by signature; the body just calls setImageDrawable on this view.
 */
private suspend fun ImageView.showReloadedLogo(drawable: LogoDrawable) = setImageDrawable(drawable)
