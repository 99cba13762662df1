/*
 * Decides whether a heavy-processing notice applies, keeping a BooleanRef shared across calls. It
 * returns false unless a progress dialog is showing and the device is connected.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.isConnected
import com.dorderio.core.util.mainDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

suspend fun VideoParts.checkHeavyProcessing(heavyProcessingNotified: Ref.BooleanRef) =
    if (!isProgressDialogShowing() || !isConnected)
        false
    else {
        // The first call only sets the flag and arranges for dialog dismissal to clear it. A later
        // call while the flag is still set switches to the main dispatcher to show the
        // heavy-processing message.
        if (!heavyProcessingNotified.element) {
            heavyProcessingNotified.element = true

            progressDialog?.setOnDismissListener {
                heavyProcessingNotified.element = false
            }
        } else
            withContext(mainDispatcher) {
                showHeavyProcessingProgress()
            }

        true
    }
