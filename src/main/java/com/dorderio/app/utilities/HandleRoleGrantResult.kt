/*
 * Runs andDo only when the role was granted and isUnlocked() reports true; otherwise hands the
 * response to onFailure, first logging an exception if the grant succeeded without unlocking.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.toLoggableString
import com.dorderio.core.util.Logger2

fun handleRoleGrantResult(
    w: ApiResponse<*>,
    granted: Boolean,
    isUnlocked: () -> Boolean,
    andDo: () -> Unit,
    onFailure: ((ApiResponse<*>) -> Unit)?
) {
    if (granted && isUnlocked()) {
        andDo()
    } else {
        if (granted)
            Logger2.logException(Exception(toLoggableString("Role not granted after payment, purchase will be auto refunded: ${w.code} ${w.body}")))

        onFailure?.invoke(w)
    }
}
