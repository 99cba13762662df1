/*
 * Before a video is added, offers to edit it in a companion app. If one is installed, an edit
 * prompt opens it; otherwise a do-not-show-again prompt links to the store. Both dialogs share
 * callSuperOnDismiss, a mutable flag that each positive button clears. Each dialog gets a
 * DialogDismissListener that carries this flag and the picking arguments.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.openLink
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.textResource
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.showSafely
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

suspend fun DesignEditorActivity.pickVideo(callSuperOnDismiss: Ref.BooleanRef, replacingId: String?, youTube: Boolean?, silentUpdate: Boolean) {
    // Prefer an installed Dorderio app for editing videos before adding them, otherwise suggest getting one
    val app = when {
        // DORDERIO_PRO is checked first, so when both apps are installed the pro app is the one
        // opened.
        App.DORDERIO_PRO.isInstalled(this@pickVideo) -> App.DORDERIO_PRO
        App.DORDERIO.isInstalled(this@pickVideo) -> App.DORDERIO
        else -> null
    }

    if (app != null)
        alertCompat(R.string.want_to_quickly_edit_your_videos_first_before_uploading_them_to_your_designs_q, null) {
            positiveButton(com.stripe.android.R.string.edit) {
                // Clearing the flag here is visible to the dismiss listener, because it holds this
                // same Ref object.
                callSuperOnDismiss.element = false

                getActivity()?.openInApp(
                    app,
                    "${RedirectTarget.ADD_VIDEO.nameLowercase}?type=ADD"
                )
            }

            // The empty handler leaves callSuperOnDismiss unchanged, so dismissing after choosing
            // to add keeps its value.
            negativeButton(R.string.add_video) {}
        }.showSafely()?.apply {
            setOnDismissListener(DialogDismissListener(callSuperOnDismiss, this@pickVideo, replacingId, youTube, silentUpdate))
        }
    else
        showDoNotShowAgainDialog(
            "prefsKeyDoNotShowVideoEditingCapability",
            "",
            messageText = R.string.want_to_quickly_edit_your_videos_first_before_uploading_them_to_your_designs_q.textResource
        ) {
            positiveButton(R.string.get_dorderio_for_free) {
                callSuperOnDismiss.element = false
                getActivity()?.openLink(App.DORDERIO.storeUrl(), "video editing")
            }
            negativeButton(R.string.add_video) {}
        }?.apply {
            setOnDismissListener(DialogDismissListener(callSuperOnDismiss, this@pickVideo, replacingId, youTube, silentUpdate))
        }
}
