/*
 * Asks the user for the password of the PDF named by itemName, then either resumes a pending
 * conversion or starts an import with it. The password is stored encoded in user preferences under
 * a key built from the path. The activity ends when the dialog closes without an import, when the
 * import's progress message is dismissed, or when a cancelled-credit event for the same path
 * arrives.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.text.InputType
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.importPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.put
import com.dorderio.core.util.encode
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.core.util.showError
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import org.jetbrains.anko.intentFor

@StabilityInferred(parameters = 0)
class PdfPasswordActivity : ToolbarActivity() {

    override val layoutRes: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.enter_password)

        val path = itemName
        // An empty or missing path leaves nothing to unlock, so the activity finishes at once.
        if (path != null && path.isNotEmpty()) {
            // Set before the import starts so that the dialog's own dismiss listener does not
            // finish the activity while the progress message is still showing.
            var importing = false

            showEditTextDialog(
                title = R.string.enter_password,
                messageRes = R.string.password,
                inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD,
                onCheckInput = {
                    if (itemIndex == FileAction.REENTER_PASSWORD.ordinal)
                        showError(R.string.wrong_password)
                },
                onDone = { password ->
                    if (password.isNotEmpty()) {
                        // For path /a.pdf the key is prefsKeyPdfPasswordForPath_/a.pdf, so each
                        // file keeps its own stored password.
                        getUserPreferences().put("prefsKeyPdfPasswordForPath_$path", password.encode())

                        // A conversion is already pending for this file, so let the conversion service continue it
                        if (getUserPreferences().contains("prefsKeyPdfConversionForPath_$path"))
                            startServiceSafely(intentFor<PdfConvertService>("item" to path).setData(null))
                        else {
                            importing = true

                            showProgressMessage(com.dorderio.core.base.getString(R.string.trying_to_read_s, "PDF"))
                            // Dismissing the progress message ends the activity: the import hides
                            // it once the import is scheduled (or when it cannot go on).
                            progressDialog?.setOnDismissListener { finish() }
                            importPdf(pathOrUrl = path, uri = null, pageCount = null, folderId = null, onSchedule = null)
                        }
                        // Null accepts the input; an empty password instead yields the
                        // please-specify string resource.
                        null
                    } else {
                        R.string.please_specify
                    }
                }
            )?.setOnDismissListener {
                // The dialog closing without an import means the user gave up, so the activity
                // ends.
                if (!importing)
                    finish()
            }
        } else finish()
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUseCreditCancelled" -> {
                val path = itemName
                // Only a cancellation whose value matches this path's hash code closes the screen;
                // events for other files are ignored.
                if (path != null && path.isNotEmpty() && event.value == path.hashCode())
                    finish()
            }
        }
    }
}
