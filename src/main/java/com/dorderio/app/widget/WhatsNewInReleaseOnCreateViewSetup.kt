package com.dorderio.app.widget

import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveManager
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.nameLowercase

/**
 * Logs business-type general use with the reason "Whats new", then marks the first step of the
 * setup start incentive as taken.
 */
object WhatsNewInReleaseOnCreateViewSetup : () -> Unit {
    override fun invoke() {
        Analytics.logEventWithData(
            "dorderio_general_use",
            mapOf("value" to UserType.BUSINESS.nameLowercase, "reason" to "Whats new")
        )

        IncentiveManager.mark(Incentive.SETUP_START)
    }
}
