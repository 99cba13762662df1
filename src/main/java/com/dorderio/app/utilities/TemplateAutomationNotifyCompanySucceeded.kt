/*
 * Posts a cmdAutomationSuccess WORKSPACE event immediately, passing companyId as the delay
 * argument.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event

internal fun notifyCompanyAutomationSucceeded(companyId: Long?) {
    Event("cmdAutomationSuccess", delay = companyId, secondaryPayload = AutomationType.WORKSPACE).postDelayed(0)
}
