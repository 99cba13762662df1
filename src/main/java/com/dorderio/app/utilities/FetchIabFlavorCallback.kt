/*
 * Fetches user details, then passes getFlavor() or null to callback on success, or the error
 * result to onFailure on failure.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.model.UserDetailsResponse

suspend fun fetchIabFlavorCallback(callback: (String?) -> Unit, onFailure: ((ApiResponse<*>) -> Unit)?) {
    val response = Dorderio.userRepository.getUserDetails()
    when (response) {
        is UserDetailsResponse.Success -> {
            callback(if (response.data != null) getFlavor() else null)
        }
        is UserDetailsResponse.Fail -> {
            val er = response.errorResult
            // A Fail without an errorResult invokes neither callback.
            if (er != null)
                onFailure?.invoke(er)
        }
    }
}
