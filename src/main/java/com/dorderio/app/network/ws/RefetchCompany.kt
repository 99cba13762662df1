/*
 * Waits three seconds, then has the repository fetch the company again.
 */
package com.dorderio.app.network.ws

import kotlinx.coroutines.delay

internal suspend fun refetchCompany(companyId: Long) {
    delay(3000)
    com.dorderio.app.Dorderio.repository.fetchCompany(companyId)
}
