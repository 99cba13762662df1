/*
 * Opens an image from the launching intent as an overlay in a video project. A picked image goes
 * straight to handleFile. Otherwise the intent's content is copied into a temp file, parsed as SVG
 * on the IO dispatcher, and passed to handleUri on the UI thread. The progress dialog marks
 * whether the flow is still live. Its dismiss listeners end loading or a download, and later steps
 * check isDialogShowing or the result of dismissProgressDialog before acting.
 */
package com.dorderio.app

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.loadSvgOrNull
import com.dorderio.app.utilities.tempFile
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import com.dorderio.app.utilities.SvgFileSource

@StabilityInferred(parameters = 0)
class ImageOverlayRedirectActivity : VideoProjectRedirectActivity() {
    /**
     * These flags tell the base class that this source is a single image used as an overlay, not
     * segments.
     */
    override val isUsingSegments get() = false
    override val isImageSource = true
    override val isOverlaySource = true

    override val permissionMessage get() =
        R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    override fun openFile() {
        Analytics.logEvent("Add image overlay to dorderioPres project", true, true)

        // A null result from fetchImage means no image was picked, so the code falls back to
        // reading a raw file from the intent.
        ImageProvider.fetchImage(intent, this) {
            if (it != null)
                handleFile(it.uri, null)
            else {
                showProgressDialog(R.string.loading)
                progressDialog?.setOnDismissListener(ActivityDismissListener(this, 0))
                // If no temp file can be made, the run block at the end dismisses the dialog and
                // shows a generic error.
                tempFile()?.also { tempFile ->
                    fileFrom(
                        intent,
                        output = tempFile,
                        silent = true,
                        onInitFiles = { name ->
                            progressDialog?.setProgressMessage(com.dorderio.core.base.getString(R.string.fetching_file_s, name))
                        },
                        onInitCall = { call ->
                            showProgressDialog(R.string.this_may_take_a_while, R.string.downloading_file)
                            progressDialog?.setOnDismissListener(CallCancelListener(2, this, call))
                        }
                    ) { tempFile, targetFileName ->
                        if (tempFile != null)
                            // SVG parsing runs off the main thread; only the outcome is switched
                            // back with uiThread.
                            launchAsync(lifecycleScope, ioDispatcher) {
                                // Only continue with the file if it can be read as an SVG
                                val sharp = loadSvgOrNull(SvgFileSource(tempFile))

                                if (sharp != null)
                                    uiThread {
                                        // If the dialog was dismissed while parsing, the user
                                        // cancelled, so the file is dropped.
                                        if (isDialogShowing)
                                            handleUri(tempFile.path, "svg")
                                    }
                                else {
                                    uiThread {
                                        // The toast is shown only when dismissProgressDialog
                                        // returns true, so a flow that was already dismissed stays
                                        // silent.
                                        if (dismissProgressDialog())
                                            showToastRes(R.string.we_could_not_process_your_request_at_this_time)
                                    }
                                }
                            }
                        else if (dismissProgressDialog())
                            // A null tempFile from fileFrom means nothing could be fetched from
                            // the intent.
                            showToastRes(R.string.the_selected_file_seems_to_be_missing)
                    }
                } ?: run { if (dismissProgressDialog()) showToastRes(R.string.we_could_not_process_your_request_at_this_time) }
            }
        }
    }
}
