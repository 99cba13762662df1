/*
 * Provides a container activity with no toolbar whose layout has a Skip button that acts like
 * Back. The button's top, left and right margins are pushed inward by the system window insets so
 * it stays clear of the system bars.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.presentations.R

open class SkippableContainerActivity : ContainerActivity() {
    override val toolbarMode: ContainerActivity.ToolbarMode
        get() = ContainerActivity.ToolbarMode.NO_TOOLBAR

    override val layoutRes: Int get() {
        return R.layout.activity_container_with_skip
    }

    override fun onCreateFromBundle(bundle: Bundle?) {
        findViewById<View>(R.id.bSkip)?.run {
            setOnClickListener { onBackPressed() }
            // Margins are captured once so that each insets pass adds to the original values
            // rather than to margins already grown; without margin layout params they count as
            // zero.
            val initialTopMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            val initialLeftMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val initialRightMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            setOnApplyWindowInsets {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { mlp ->
                    mlp.topMargin = initialTopMarginSkip + it.systemWindowInsetTop
                    mlp.leftMargin = initialLeftMarginSkip + it.systemWindowInsetLeft
                    mlp.rightMargin = initialRightMarginSkip + it.systemWindowInsetRight
                    // Triggers a re-layout so the changed margins take effect.
                    requestLayout()
                }
            }
        }
    }
}
