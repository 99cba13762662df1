/*
 * Copies the file from an incoming intent into a temporary file and passes it on with
 * isSelectingVideo and isUsingSegments set. openFile copies the intent's content through fileFrom,
 * which takes three callbacks: one shows the fetched name in the dialog, one switches to a
 * download dialog tied to the call, and one receives the finished file. The file is then loaded
 * through a Picasso request to confirm it can be read before handleFile gets its URI.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.tempFile as outputFile
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toUrl
import com.dorderio.core.util.uri
import com.dorderio.presentations.R
import java.io.File

class GifSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val isSelectingVideo = true

    override val isUsingSegments = true

    override val permissionMessage: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun openFile() {
        Analytics.logEvent("Open GIF segment", true, true)

        showProgressDialog(R.string.loading)

        // A null temporary file skips the copy and goes straight to the error toast at the end.
        val file = outputFile()
        if (file != null) {
            fileFrom(intent, file, true, {
                progressDialog?.setProgressMessage(getFormattedString(R.string.fetching_file_s, it))
            }, { call ->
                showProgressDialog(R.string.this_may_take_a_while, R.string.downloading_file)
                progressDialog?.setOnDismissListener(CallCancelListener(1, this, call))
            }, { file: File?, inaccessibleExternalPath: String? ->
                if (file != null) {
                    // Drops the result when the loading dialog is no longer showing.
                    if (isDialogShowing) {
                        fetch(file.picassoRequest(), this) { fileLoaded ->
                            if (fileLoaded != null) {
                                // The loaded image only confirms that the file decodes, so it is
                                // recycled at once.
                                fileLoaded.recycle()
                                handleFile(file.toUrl().uri, inaccessibleExternalPath)
                            } else {
                                if (dismissProgressDialog())
                                    showToastRes(R.string.we_could_not_process_your_request_at_this_time)
                            }
                        }
                    }
                } else {
                    if (dismissProgressDialog()) {
                        showToastRes(R.string.the_selected_file_seems_to_be_missing)
                    }
                }
            })
        } else {
            if (dismissProgressDialog())
                showToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }
}
