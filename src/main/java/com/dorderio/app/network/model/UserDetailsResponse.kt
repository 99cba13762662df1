/*
 * Models a user-details call outcome: success carries the response and an optional data map.
 */
package com.dorderio.app.network.model

import androidx.annotation.Keep
import com.dorderio.app.network.ApiResponse

sealed interface UserDetailsResponse {
    data class Success(
        val result: ApiResponse<Any?>,
        val data: Map<String, Any?>?
    ) : UserDetailsResponse

    /**
     * Failure, where errorResult may be null.
     */
    @Keep
    data class Fail(val errorResult: ApiResponse<*>?): UserDetailsResponse
}
