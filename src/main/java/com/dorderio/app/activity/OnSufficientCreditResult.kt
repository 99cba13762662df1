/*
 * Receives the new balance, stores it on the activity, and either hides the button, or logs, posts
 * the use-credit event and finishes. A null balance shows the failure path.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.*
import kotlinx.android.synthetic.main.activity_available_credit.*

/**
 * Handles the refreshed credit count: spends the credit on the current item when there is enough,
 * otherwise hides the use credit button.
 */
internal class OnSufficientCreditResult(private val activity: AvailableCreditActivity) : (Int?) -> Unit {

  override fun invoke(newCredit: Int?) {
    // A null balance means it could not be read.
    if (newCredit != null) {
      activity.credits = newCredit
      if (activity.credits < activity.requiredCredit) {
        activity.bCredit.visibility = View.GONE
      } else {
        val project = activity.project
        val licenseable = activity.licenseable
        // Same priority order as the events below: licenseable, template, non-raw project, then
        // PDF import.
        val (payload, id) = when {
          licenseable != null -> Pair("image", licenseable.licenseId)
          activity.template != null -> Pair("template", "${activity.template!!.id}")
          project != null && !project.isRawPdf -> Pair("project", project.encodedId)
          else -> Pair("import", "pdf")
        }

        Analytics.event("use_credit", mapOf(payload to id))

        when {
          licenseable != null -> Event("cmdUseCreditOnLicenseable", activity.previewUrl, activity.itemIndex2, null, licenseable).postDelayed(0)
          activity.template != null -> Event("cmdUseCreditOnTemplate", activity.previewUrl, activity.itemIndex2, null, activity.template!!, activity.pageIndex).postDelayed(0)
          project != null && !project.isRawPdf -> {
            // A negative pageIndex sends the whole project; otherwise only that page is sent.
            Event(
              "cmdUseCreditOnProject",
              activity.previewUrl,
              activity.itemIndex2,
              null,
              if (activity.pageIndex < 0) activity.project!! else project.pages[activity.pageIndex]
            ).postDelayed(0)
          }
          else -> Event("cmdUseCreditOnItem", activity.previewUrl, activity.itemIndex2).postDelayed(0)
        }

        // Set before finish so that finish posts no cancellation event.
        activity.creditUsed = true

        activity.finish()
      }
    } else {
      activity.showCreditFailure()
    }

    // The progress is hidden on every path, including after finish.
    activity.setProgressVisibility(View.GONE)
  }
}
