/*
 * Fetches the active company and, if one came back and isUnlocked() is true, turns off the
 * customization trial on the given context before running andDo. Otherwise onFailure receives the
 * fetch response, after an exception is logged if the company was fetched but still not unlocked.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.toLoggableString
import com.dorderio.core.util.Logger2

suspend fun verifyUnlockPurchase(
    activeCompanyId: Long,
    isUnlocked: () -> Boolean,
    thisUnlock: Context,
    andDo: () -> Unit,
    onFailure: ((ApiResponse<*>) -> Unit)?
) {
    val (company, w) = Dorderio.repository.fetchCompany(activeCompanyId)

    if (company != null && isUnlocked()) {
        thisUnlock.setCustomizationTrialActive(false)

        andDo()
    } else {
        if (company != null)
            Logger2.logException(Exception(toLoggableString("Customization trial not turned off after payment, purchase will be auto refunded: ${w.code} ${w.body}")))

        onFailure?.invoke(w)
    }
}
