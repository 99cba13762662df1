/*
 * Decides how the order screen reacts when the printer rejects the selected pages.
 * checkPrintPageMatches boxes the autofixing flag and runs PrintNotSupportedResolver, which tries
 * these steps in order: a return to DesignEditorActivity for repair, the feedback form, a px-pages
 * alert, a size-mismatch alert, and finally the feedback form again. Both alerts hand the same
 * flag to their button callbacks. Their dismiss listener calls autofixDismissed, which finishes
 * the activity unless an auto-fix button set the flag first.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.toPixels
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.showAlert
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class PrintNotSupportedResolver(
    private val format: LayoutFormat?,
    private val activity: OrderPrintActivity,
    private val pagesWithBrokenData: List<Page>,
    private val unsupportedSelectedPages: List<Int>,
    private val supportType: Support,
    private val dpi: Float,
    private val tolerance: Float,
    private val autofixing: Ref.BooleanRef
) {
    /**
     * Stops at the first step that applies; each step either finishes the activity or shows an
     * alert whose dismissal may finish it.
     */
    fun invokeSuspend() {
        // Broken px pages that still match the format within tolerance are repaired by reopening them in the editor
        if (
            format?.let { format ->
                activity.pages.size <= 2 && pagesWithBrokenData.isNotEmpty() && pagesWithBrokenData.all { it.unit == "px" && abs(toPixels(format.unit!!, format.width, dpi) - it.width) < tolerance && abs(toPixels(format.unit!!, format.height, dpi) - it.height) < tolerance }
            } == true
        ) {
            // The outer test needs a format, at most two selected pages and at least one broken
            // page, with every broken page in px and its width and height each off by less than
            // tolerance from the format converted at dpi. For example, a converted width of 1200
            // passes a 1203 px page at tolerance 5 (3 < 5) but fails a 1206 px page. When the
            // activity was started with argPrintRepairProject, the redirect is skipped and the
            // checks below run instead.
            if (!activity.intent.getBooleanExtra("argPrintRepairProject", false)) {
                Logger2.log("All unsupported selected pages can be autofixed by reopening in the editor and saving them")
                activity.resultSet = true
                // The editor gets the project cache key, the repair flag, the selected pages and
                // the last selected page plus one; last() throws if no page is selected.
                activity.setResult(
                    Activity.RESULT_OK,
                    AnkoInternals.createIntent(
                        activity,
                        DesignEditorActivity::class.java,
                        arrayOf(
                            "argProject" to activity.project.getCacheKey(),
                            "argPrintRepairProject" to true,
                            "argPrintPages" to activity.pages,
                            "argEditorCurrentPage" to activity.pages.last() + 1
                        )
                    )
                )

                activity.finish()
                // Returning here keeps the later steps from also showing an alert or the form on a
                // finishing activity.
                return
            }
        }

        // Only the counts are compared: when every selected page counts as unsupported, no alert
        // is offered and the feedback form with log and debug info replaces the screen.
        if (unsupportedSelectedPages.size == activity.pages.size) {
            Logger2.log("All selected pages are unsupported for printing")
            activity.showFeedbackForm(supportType, includeLog = true, joData = activity.printDebugInfo)
            activity.finish()
        } else {
            // Pages sized in px are reported before pages with a different size
            unsupportedSelectedPages
                .firstOrNull { activity.project.pages[it].unit == "px" }
                ?.let {
                    // The entries are indices into project.pages. The auto-fix line appears only
                    // outside the company flow, where PxPagesAlertBuilder adds that button.
                    showAlert(
                        activity.alertCompatMessage(
                            "${R.string.at_least_one_page_is_sized_in_pixels_etc.getTextResource()}${if (isInCompanyFlow()) "" else "\n" + R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc.getTextResource()}",
                            null,
                            PxPagesAlertBuilder(activity, autofixing, unsupportedSelectedPages)
                        )
                    )?.setOnDismissListener { activity.autofixDismissed(autofixing) }
                    // Returning Unit keeps the let non-null, so the branches below are skipped
                    // even if showAlert returned null.
                    Unit
                }
                ?: format?.takeUnless { unsupportedSelectedPages.isEmpty() }?.let { format ->
                    Logger2.log("Some selected pages are unsupported for printing because they have different dimensions than the project")

                    // Reached only when no page is in px. A null format or an empty list goes to
                    // the run block instead. When a title is present, it is wrapped with
                    // dimensionsText through s1_s2_in_brackets.
                    val formatDimensions = format.run { val formatTitle = title; if (formatTitle.isNullOrEmpty()) dimensionsText else R.string.s1_s2_in_brackets.getString(formatTitle, dimensionsText) }
                    // The else branch already rules out equal counts, so only the company flow
                    // decides.
                    val canAutoFix = unsupportedSelectedPages.size != activity.pages.size && !isInCompanyFlow()
                    showAlert(
                        activity.alertCompatMessage(
                            "${R.string.some_of_your_selected_pages_are_sized_differently_from_your_projects_format_s_etc.getString(formatDimensions)}${
                                if (canAutoFix)
                                    "\n" + R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc.getTextResource()
                                else ""
                            }",
                            null,
                            SizeMismatchAlertBuilder(canAutoFix, autofixing, activity, unsupportedSelectedPages)
                        )
                    )?.setOnDismissListener { activity.autofixDismissed(autofixing) }
                    Unit
                  } ?: run {
                      // Reached with a null format or no unsupported pages.
                      Logger2.log("All selected pages are supported for printing, but it's still not possible to print")
                      activity.showFeedbackForm(supportType, includeLog = true, joData = activity.printDebugInfo)
                      activity.finish()
                  }
        }
    }
}

/**
 * The pages the printer refused, as [PrintNotSupportedReporter] found them: picks the repair,
 * the px or size dialog, or the feedback form ([PrintNotSupportedResolver]).
 */
fun OrderPrintActivity.checkPrintPageMatches(
    format: LayoutFormat?,
    project: Project,
    pagesWithBrokenData: List<Page>,
    unsupportedSelectedPages: List<Int>,
    supportType: Support,
    dpi: Float,
    precision: Float,
    autofixing: Boolean
) {
    // Boxing lets the button callbacks set the flag and the dismiss listener read the same value.
    PrintNotSupportedResolver(
        format, this, pagesWithBrokenData, unsupportedSelectedPages, supportType, dpi, precision,
        Ref.BooleanRef().also { it.element = autofixing }
    ).invokeSuspend()
}

/** A print-not-supported dialog closed: unless its auto-fix started, the screen closes. */
fun OrderPrintActivity.autofixDismissed(autofixing: Ref.BooleanRef) {
    if (!autofixing.element)
        finish()
}
