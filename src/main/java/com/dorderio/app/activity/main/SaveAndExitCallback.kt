/*
 * Handles closing the editor, depending on whether the device is online. When online with
 * confirming set, it asks the user first and then calls saveAndExit(false). When online without
 * confirming, it marks the activity as closing, registers a 403 handler that signs in silently and
 * retries, and asks the editor bridge to close. When offline, it stores the current version
 * locally and offers to leave without saving.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.cancelAllToasts
import com.dorderio.core.util.showAlertDialog
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

internal class SaveAndExitCallback(private val confirming: Boolean, private val activity: DesignEditorActivity) : (Boolean) -> Unit {
    override fun invoke(online: Boolean) {
        if (online) {
            if (confirming)
                activity.askIfOkToFinishEditingAndDoOnYes(null) { activity.saveAndExit(false) }
            else {
                // These two flags are set before the close call, so they are already in place when
                // the editor responds.
                activity.skipNextSave = true
                activity.isClosing = true

                // When the editor reports a 403, sign in again silently and repeat the call
                activity.eventBus?.register("editor.page.403") { _, _, _ ->
                    activity.silentSignInWithStoredCredentials("EDITOR close: null") { success, _ ->
                        if (success)
                            // The retry sends the same close call, with no JSON parameter and no
                            // action.
                            activity.callEditorBridge(null, null, "close")
                        else
                            activity.cancelAllToasts {
                                activity.showToastMessage(getTextResource(R.string.terrible_failure) + "\n" + getTextResource(R.string.please_try_again_soon))
                            }
                    }
                }
                activity.callEditorBridge(null, null, "close")
            }
        } else {
            // The version is stored before the dialog appears, so the edits are kept whether the
            // user discards or cancels.
            activity.storeCurrentVersion()
            Logger2.debug("Editor: You need to go online to save. Go back without saving?")
            showAlertDialog(activity.alertCompat(R.string.you_need_go_online_to_save_the_design_go_back_without_saving_q, null) {
                positiveButton(R.string.discard) {
                    // Discard only unloads the page and makes no save call.
                    activity.unloadPage()
                }
                negativeButton(android.R.string.cancel) { }
            })
        }
    }
}
