/*
 * Resolves this tour page's layout resources by name from screenName and pageNumber, and makes its
 * root view clear the system bars. The primary layout comes from "fragment_tour_…" and the
 * fallback from "fragment_tour_fallback_…", or from the generic fallback layout when neither
 * exists. onScreenCreated installs a window-insets listener that sets margins, or padding, from
 * the system insets and then calls onCreateView.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.activity.main.TourPageWithoutWindowInsets
import com.dorderio.app.fragments.tour.AppReviewTour
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.R.layout as Layout

abstract class TourPage : ScreenFragment() {

  override fun getLayoutRes() = findLayoutId(false)

  abstract override val screenName: String

  /**
   * Example: page 0 gives "1". This string is part of the layout name, so overriding it changes
   * which layout is looked up.
   */
  open val pageNumber: String get() = (page + 1).toString()

  private val viewCache = mutableMapOf<Int, View>()

  override fun clearViewCache() {
    viewCache.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  override fun onScreenCreated(state: Bundle?) {
    requireView().run {
      // The padding is captured once so that repeated inset dispatches add to these original
      // values rather than to padding already grown by earlier insets.
      val bottomPadding = paddingBottom
      val leftPadding = paddingLeft
      val rightPadding = paddingRight

      setOnApplyWindowInsets { systemInsets ->
        // Use margins when the layout supports them, otherwise fall back to padding on top of the initial values
        val params = if (usesWindowInsets) layoutParams as? ViewGroup.MarginLayoutParams else null
        if (params != null) {
          // AppReviewTour pages keep their bottom edge and only take the left and right insets.
          if (this@TourPage !is AppReviewTour)
            params.bottomMargin = systemInsets.systemWindowInsetBottom
          params.leftMargin = systemInsets.systemWindowInsetLeft
          params.rightMargin = systemInsets.systemWindowInsetRight
          // The margins were changed on the existing params object, so a layout pass has to be
          // requested for them to take effect.
          requestLayout()
        } else {
          // Example: a left padding of 16 with a left inset of 24 gives 40 on every dispatch. The
          // current top padding is passed back unchanged.
          setPadding(
            leftPadding + systemInsets.systemWindowInsetLeft,
            paddingTop,
            rightPadding + systemInsets.systemWindowInsetRight,
            bottomPadding + if (this@TourPage !is AppReviewTour) systemInsets.systemWindowInsetBottom else 0
          )
        }
      }
    }

    onCreateView(state)
  }

  /**
   * For TourPageWithoutWindowInsets this is false, so the padding branch is used instead of
   * margins.
   */
  open val usesWindowInsets: Boolean get() = this !is TourPageWithoutWindowInsets

  override fun getFallbackLayout(): Int {
    val k = findLayoutId(true)

    // A 0 here means there is no page-specific fallback layout.
    return if (k == 0)
      Layout.fragment_fallback
    else
      k
  }

  /**
   * Example: screenName "intro tips" on page 0 becomes "fragment_tour_intro_tips_1", or
   * "fragment_tour_fallback_intro_tips_1" when fallback is true.
   */
  fun findLayoutId(fallback: Boolean): Int {
    var id = if (fallback) "fragment_tour_fallback_" else "fragment_tour_"
    id += screenName.toLowerCaseUS().replace(' ', '_')
    id += "_$pageNumber"

    val layoutId = id.getResourceId("layout")

    // Only a missing primary layout is logged, because a missing fallback is handled by
    // getFallbackLayout.
    if (!fallback && layoutId == 0)
      Logger2.logException(Exception("Invalid tour page layout: $id"))

    return layoutId
  }
}
