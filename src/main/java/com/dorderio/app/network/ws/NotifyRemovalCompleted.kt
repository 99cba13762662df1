package com.dorderio.app.network.ws

import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Ref

/**
 * Reads both flags when called, so later changes to these refs are not seen.
 */
internal fun notifyRemovalCompleted(message: AutomationMessage,
                                    propagationFinished: Ref.ObjectRef<Boolean>,
                                    refreshedFormats: Ref.ObjectRef<Boolean>) {
    // The format change notice goes out before the automation success event.
    Event("cmdNotifyFormatsChanged", targetId = message.id, extra = propagationFinished.element).postDelayed(0L)

    Event("cmdAutomationSuccess", format = message, extra = refreshedFormats.element).postDelayed(0L)
}
