/*
 * Posts a cmdAutomationSuccess COLLECTION event immediately, passing folderId as the delay
 * argument.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event

internal fun notifyFolderAutomationSucceeded(folderId: Long?) {
    Event("cmdAutomationSuccess", delay = folderId, secondaryPayload = AutomationType.COLLECTION).postDelayed(0)
}
