/*
 * Tells the user that an imported PDF failed for a project and offers to send a report about it.
 * Without a project id in the intent, the activity finishes at once. The dialog title uses a name
 * stored in preferences under the PDF's url, or "PDF" when no url is known. Dismissing the dialog
 * in any way finishes the activity.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.utilities.getPdfPathForProject
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.sendPdf
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.enn
import com.dorderio.core.base.string
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.showAlertDialog
import com.dorderio.presentations.R

class SendPdfActivity : ToolbarActivity() {

    override val layoutRes get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.report_pdf)

        val projectId = intent.getStringExtra("argProjectId") ?: run {
            finish()
            return
        }

        val urlForProject = getPdfPathForProject(projectId)
        val name = if (urlForProject != null) Prefs.getString(getUserPreferences(), "prefsKeyNameForUrl_$urlForProject") else "PDF"
        val dialog = showAlertDialog(
            alertCompatMessage(this, R.string.holy_moly_the_pdf_you_imported_is_not_responding.enn() + '\n' + R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q.enn(), string(R.string.failed_to_import_s, name)) {
                positiveButton(R.string.send_pdf) { }
                negativeButton(android.R.string.cancel) { }
            },
            feedback.button.contact.key
        )

        dialog?.run {
            // Replaces the handler given in positiveButton, so the dialog is dismissed only from
            // the sendPdf callback.
            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // For project p1 with no url, the report reads "FAILED PDF IMPORT: p1 -URL
                // missing-".
                val s = "FAILED PDF IMPORT: $projectId ${urlForProject?.let(::hideUrl) ?: "-URL missing-"}"
                sendPdf(s, arrayOf("PDF_fail")) {
                    dismissSafely()
                }
            }

            // Covers cancel, back and the dismiss after sending.
            setOnDismissListener { finish() }
        }
    }
}
