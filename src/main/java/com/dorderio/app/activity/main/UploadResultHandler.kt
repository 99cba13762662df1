/*
 * Receives the outcome of a video upload, closes the progress dialog and routes the result. A
 * returned project opens an alert offering the video editor or adding the video directly. The
 * brand kit target depends on whether a YouTube video is being replaced, whether the user is in
 * the company flow with asset management, or neither. With no project, the type of error picks the
 * message.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.hasFeature
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.selectBrandKit
import com.dorderio.app.utilities.reportError
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.io.IOException
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.internals.AnkoInternals

class UploadResultHandler(private val activity: DesignEditorActivity, private val replacingYouTubeVideo: Boolean) : (VideoProject?, Throwable?) -> Unit {

    override fun invoke(uploadedVideo: VideoProject?, e: Throwable?) {
        // Clears the listener that DownloadProgressCallback installs before dismissing, so closing
        // the dialog here does not cancel the Call.
        activity.progressDialog?.setOnDismissListener(null)
        activity.dismissProgressDialog()


        // This branch is checked first, so a YouTube replacement never asks for a brand kit, even
        // in the company flow. The editor receives argYouTube instead of a brand kit context.
        if (uploadedVideo != null && replacingYouTubeVideo) {
            activity.alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, null) {
                positiveButton(com.stripe.android.R.string.edit) {
                    AnkoInternals.internalStartActivity(
                        activity,
                        VideoEditorActivity::class.java,
                        "argProjectId" to uploadedVideo.id,
                        "argYouTube" to true
                    )
                }
                neutralPressed(R.string.add_video) {
                    uploadedVideo.saveAndDeleteVideoAssets(
                        activity,
                        poll = true,
                        out = true,
                        youTube = true
                    )
                }
            }.showAlertDialog()
        } else if (uploadedVideo != null && isInCompanyFlow() && hasFeature("assets_manage")) {
            // The user picks a brand kit first. The chosen context goes both to the editor intent
            // and to saveAndDeleteVideoAssets, so both buttons target the same kit.
            activity.selectBrandKit(callOnDismiss = true, BrandKitContext.editorContext) { uploadToBrandKitContext ->
                activity.alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, null) {
                    positiveButton(com.stripe.android.R.string.edit) {
                        // The context travels as its ordinal, so the receiving activity must
                        // decode it using the same BrandKitContext order.
                        AnkoInternals.internalStartActivity(
                            activity,
                            VideoEditorActivity::class.java,
                            "argProjectId" to uploadedVideo.id,
                            "argBrandKitContext" to uploadToBrandKitContext.ordinal,
                            "argUseInEditorAfterUploadToBrandKit" to true
                        )
                    }
                    neutralPressed(R.string.add_video) {
                        uploadedVideo.saveAndDeleteVideoAssets(
                            activity,
                            poll = true,
                            brandKitContext = uploadToBrandKitContext,
                            out = true
                        )
                    }
                }.showAlertDialog()
            }
        } else if (uploadedVideo != null) {
            // Without company asset management, both buttons use EDITOR_USER_ASSETS as the target.
            activity.alertCompat(R.string.edit_your_videos_for_free_using_our_video_editor, null) {
                positiveButton(com.stripe.android.R.string.edit) {
                    AnkoInternals.internalStartActivity(
                        activity,
                        VideoEditorActivity::class.java,
                        "argProjectId" to uploadedVideo.id,
                        "argBrandKitContext" to BrandKitContext.EDITOR_USER_ASSETS.ordinal,
                        "argUseInEditorAfterUploadToBrandKit" to true
                    )
                }
                neutralPressed(R.string.add_video) {
                    uploadedVideo.saveAndDeleteVideoAssets(
                        activity,
                        poll = true,
                        brandKitContext = BrandKitContext.EDITOR_USER_ASSETS,
                        out = true
                    )
                }
            }.showAlertDialog()
        } else if (e is IOException) {
            // IOException is tested before the generic error branch, so it gets the missing-file
            // message instead of an error report.
            activity.showToastRes(R.string.the_selected_file_seems_to_be_missing)
        } else if (e != null) {
            reportError(activity.getActivity())
        } else {
            // A null project together with a null error is treated as a cancelled request.
            activity.showToastRes(R.string.request_cancelled)
        }
    }

}
