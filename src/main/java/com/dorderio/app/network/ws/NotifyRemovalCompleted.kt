package com.dorderio.app.network.ws

import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Event

/**
 * Tells the screens that a pending design request is done: the formats changed and the automation
 * succeeded; either flag is null when it was not found out.
 */
internal fun notifyRemovalCompleted(message: AutomationMessage,
                                    propagationFinished: Boolean?,
                                    refreshedFormats: Boolean?) {
    // The format change notice goes out before the automation success event.
    Event("cmdNotifyFormatsChanged", message.id, flag = propagationFinished).postDelayed(0L)

    Event("cmdAutomationSuccess", payload = message, flag = refreshedFormats).postDelayed(0L)
}
