/*
 * Builds a paged walkthrough screen on top of PagerActivity. It binds the footer, the indicator
 * row and the previous, next and skip buttons, wires them to page navigation, and offsets them for
 * system window insets. All views are bound and their listeners set before
 * super.onCreateFromBundle runs. On each page selection it resizes the indicator row to the
 * counted pages, updates button labels and visibility, and finishes the activity once the pager
 * moves past the last counted page.
 */
package com.dorderio.core.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.core.base.getStartInset
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.inflateInto
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout
import com.dorderio.core.R.string as StringRes2

abstract class TourActivity : PagerActivity() {
    /**
     * Each view field stays null when the layout lacks that id, and every use goes through a safe
     * call, so a subclass layout may omit any of them.
     */
    var footerView: View? = null
    var indicatorContainer: ViewGroup? = null
    var skipButton: View? = null
    var previousButton: View? = null
    var nextButton: View? = null

    /**
     * When true, the footer gets margins equal to the insets; when false, its original padding is
     * grown by the insets instead.
     */
    open val usesWindowInsets get() = true

    override val layoutRes get() = Layout.activity_tour

    override fun onCreateFromBundle(bundle: Bundle?) {
        footerView = findViewById(Id.llTourFooter)
        indicatorContainer = findViewById<View>(Id.llIndicator) as? ViewGroup
        previousButton = findViewById(Id.bPrevious)
        nextButton = findViewById(Id.bNext)
        skipButton = findViewById(Id.bSkip)

        previousButton?.setOnClickListener { previousPage() }
        nextButton?.setOnClickListener { nextPage() }
        skipButton?.setOnClickListener { finish() }

        (footerView)?.apply {
            // Padding is captured once here, so each inset pass adds to the original values rather
            // than to padding already grown by an earlier pass.
            val initialBottomPadding = paddingBottom
            val initialRightPadding = paddingRight
            val initialLeftPadding = paddingLeft

            setOnApplyWindowInsets {
                val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams
                // Margins are set to the inset values outright, not added to existing margins; if
                // the layout params are not margin params, the padding path runs even when
                // usesWindowInsets is true.
                if (usesWindowInsets && layoutParams != null) {
                    layoutParams.bottomMargin = it.systemWindowInsetBottom
                    layoutParams.leftMargin = it.systemWindowInsetLeft
                    layoutParams.rightMargin = it.systemWindowInsetRight
                    requestLayout()
                } else
                    setPadding(
                        it.systemWindowInsetLeft + initialLeftPadding,
                        paddingTop,
                        it.systemWindowInsetRight + initialRightPadding,
                        it.systemWindowInsetBottom + initialBottomPadding
                    )
            }
        }

        if (isLandingScreen()) {
            (previousButton)?.apply {
                // Captured once so repeated inset dispatches start from the layout margins instead
                // of stacking on earlier results.
                val initialLeftMarginPrevious = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val initialRightMarginPrevious = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

                setOnApplyWindowInsets { insets ->
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        val hasLeadingInset = insets.getStartInset() > 0

                        // The previous button moves off both side insets only when the start inset
                        // is positive, e.g. left-to-right with left inset 48 and right 0 gives
                        // leftMargin = initial + 48 and rightMargin = initial + 0.
                        it.leftMargin = initialLeftMarginPrevious + (if (hasLeadingInset) insets.systemWindowInsetLeft else 0)
                        it.rightMargin = initialRightMarginPrevious + (if (hasLeadingInset) insets.systemWindowInsetRight else 0)
                        requestLayout()
                    }
                }
            }

            (nextButton)?.apply {
                val initialLeftMarginNext = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val initialRightMarginNext = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

                setOnApplyWindowInsets { insets ->
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        // the end side is the left one in right-to-left layouts
                        val hasTrailingInset =
                            (if (isRtl()) insets.systemWindowInsetLeft else insets.systemWindowInsetRight) > 0

                        // E.g. right-to-left with left inset 48 marks the trailing side as inset,
                        // so leftMargin becomes initial + 48.
                        it.leftMargin = initialLeftMarginNext + (if (hasTrailingInset) insets.systemWindowInsetLeft else 0)
                        it.rightMargin = initialRightMarginNext + (if (hasTrailingInset) insets.systemWindowInsetRight else 0)
                        requestLayout()
                    }
                }
            }

            (skipButton)?.apply {
                val initialTopMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                val initialLeftMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val initialRightMarginSkip = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

                setOnApplyWindowInsets { insets ->
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        // Unlike the other buttons, skip is always offset by the top, left and
                        // right insets with no condition.
                        it.topMargin = initialTopMarginSkip + insets.systemWindowInsetTop
                        it.leftMargin = initialLeftMarginSkip + insets.systemWindowInsetLeft
                        it.rightMargin = initialRightMarginSkip + insets.systemWindowInsetRight
                        requestLayout()
                    }
                }
            }
        }

        super.onCreateFromBundle(bundle)
    }

    //region Page selection

    open fun isLandingScreen() = this is LandingActivity

    /**
     * Instances of MoreAppsActivity get the default back handling; every other tour screen goes
     * through handleBackPress.
     */
    final override fun onBackPressed() {
        if (this is MoreAppsActivity)
            super.onBackPressed()
        else
            handleBackPress()
    }

    open val canExitOnBack get() = false

    override fun handleBackPress(): Boolean {
        // previousPage is always called first, so when canExitOnBack is true the page steps back
        // and the base handler also runs; the base handler also runs when no earlier page exists.
        if (!previousPage() || canExitOnBack) return super.handleBackPress()
        return true
    }

    open val doneLabel get() = StringRes2.done

    open val isSkipDisabled get() = false

    open val hasExtraLastPage get() = false

    override fun onPageSelected(position: Int) {
        onPageChanged(position)

        // With an extra last page, the final pager page gets no indicator: getCount() 5 gives
        // count 4 and lastIndex 3, so selecting position 4 ends the tour.
        val count = if (hasExtraLastPage) getCount() - 1 else getCount()
        val lastIndex = count - 1

        indicatorContainer?.run {
            while (childCount > count)
                // Trims from the end so the remaining indicators keep their order.
                removeViewAt(childCount - 1)

            while (childCount < count)
                inflateInto(Layout.item_indicator_tour, true)
        }

        if (position <= lastIndex) {
            val isLast = (position == lastIndex)

            previousButton?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

            when {
                // A TextView next button stays visible and shows doneLabel on the last page; only
                // a non-text next button without an extra last page is hidden there.
                nextButton is TextView -> (nextButton as TextView).setText(if (isLast) doneLabel else StringRes2.next)
                !hasExtraLastPage -> nextButton?.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
            }
            // When skip is disabled, its visibility is left as it was.
            if (!isSkipDisabled)
                skipButton?.visibility = if (isLast) View.INVISIBLE else View.VISIBLE

            indicatorContainer?.run {
                for (i in 0 until childCount) {
                    getChildAt(i).isSelected = (i == position)
                }
            }
        } else if (lastIndex > -1) {
            // Reached only when position passes lastIndex and at least one page is counted, so an
            // empty pager never finishes here.
            onTourFinished()
            finish()
        }
    }

    open fun onTourFinished() {
    }

    //endregion

    companion object {
        const val INITIAL_INDEX = 0
    }
}
