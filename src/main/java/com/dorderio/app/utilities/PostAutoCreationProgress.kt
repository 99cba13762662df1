/*
 * Posts an automation progress event at once, with the percentage as value, the message as payload
 * and preview loading as flag.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Event

internal fun TemplateAutomation.postAutoCreationProgress(
    progressPercent: Int,
    message: AutomationMessage,
    loadingPreview: Boolean,
) = Event(
    "cmdAutomationProgress",
    value = progressPercent,
    payload = message,
    flag = loadingPreview
).postDelayed(0L)
