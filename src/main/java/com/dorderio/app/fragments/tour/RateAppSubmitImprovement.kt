/*
 * Handles a pick from the improvement options list. It logs the pick, then opens the matching
 * feedback form or the performance dialog.
 */
package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.util.showDialog
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class RateAppSubmitImprovement(
  private val options: List<Int>,
  private val activity: FragmentActivity,
  private val performanceDialogBuilder: AlertBuilder<AlertDialog>,
  private val entryPoint: RateApp
) : (Int) -> Unit {
  override fun invoke(which: Int) {
    // which indexes options. The string resource's entry name serves as both the analytics action
    // and the feedback reason.
    val optionRes = options[which]
    val optionName = activity.resources.getResourceEntryName(optionRes)
    // Reports the chosen option as "users_want_us_to" with its "action"
    Analytics.logEventWithData("users_want_us_to", mapOf("action" to optionName))

    // Any option other than crashes or speed opens the unhappy form. That form allows contact only
    // for the first or last option, and only when entryPoint allows it. With four options, which 0
    // or 3 qualifies, while 1 or 2 does not.
    when (optionRes) {
      R.string.fix_crashes_or_errors -> {
        activity.showFeedbackForm(Support.LIVE_BUG, entryPoint.allowContact, append = RateAppSubmitCrashReason(optionName))
      }

      R.string.make_it_faster -> {
        performanceDialogBuilder.showDialog()
      }

      else -> activity.showFeedbackForm(Support.UNHAPPY, entryPoint.allowContact && (which == 0 || which == options.lastIndex), append = RateAppSubmitUnhappyReason(optionName))
    }
  }
}
