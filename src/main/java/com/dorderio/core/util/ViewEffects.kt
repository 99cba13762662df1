package com.dorderio.core.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import androidx.core.view.ViewCompat

/**
 * Whether the view takes part in window insets: when off, its inset listener is removed and it no
 * longer fits the system windows (a screen laid out without them, e.g. a compact sheet).
 */
fun View.setInsetsEnabled(enabled: Boolean) {
    fitsSystemWindows = enabled
    if (!enabled) ViewCompat.setOnApplyWindowInsetsListener(this, null)
    ViewCompat.requestApplyInsets(this)
}

/**
 * Starts the view bouncing up by [distance] px and back, over and over (a hint to tap it); the caller
 * keeps the returned animator and cancels it when the screen goes.
 */
fun View.startBounce(distance: Float): Animator =
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, -distance, 0f).apply {
        duration = 1000L
        repeatCount = ValueAnimator.INFINITE
        start()
    }

/**
 * Sets how a list scrolls: [hasFixedSize] when its items never change its size, [nestedScrolling]
 * whether it takes part in its parents' nested scrolling (off for a strip inside a scrolling page).
 */
fun androidx.recyclerview.widget.RecyclerView.setupScrolling(hasFixedSize: Boolean, nestedScrolling: Boolean) {
    setHasFixedSize(hasFixedSize)
    isNestedScrollingEnabled = nestedScrolling
}
