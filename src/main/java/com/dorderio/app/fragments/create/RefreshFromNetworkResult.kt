/*
 * Passes a network result on to onRefreshed, with its success flag as ignoreIfRecentRefreshAllowIO
 * and true as the last argument.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.network.model.ApiResult

internal suspend fun Create.refreshFromNetworkResult(voluntaryRefresh: Boolean, response: ApiResult) {
    onRefreshed(
        voluntaryRefresh,
        ignoreIfRecentRefreshAllowIO = response.success,
        true
    )
}
