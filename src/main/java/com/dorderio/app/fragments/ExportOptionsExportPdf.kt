/*
 * Finishes the activity with RESULT_OK, then uses runDelayed to schedule the captured intent to be
 * started as a service after a 500 delay.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import com.dorderio.core.base.runDelayed

internal class ExportOptionsExportPdf(
    private val exportOptions: ExportOptions,
    private val intent: Intent
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()

        runDelayed(500L, ExportOptionsExportPdfStart(activity, intent))
    }
}
