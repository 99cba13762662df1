/*
 * Hands an already completed automation to the pinger's completion handler for the given context,
 * always passing true.
 */
package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.app.model.AutomationMessage

suspend fun replayCompletedRequest(listener: Context, automation: AutomationMessage) {
    PendingDesignWsPinger.onPendingDesignRequestCompleted(listener, automation, true)
}
