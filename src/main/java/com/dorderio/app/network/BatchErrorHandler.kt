/*
 * Wraps a single failed response into the batch completion's shape: a one-element list, plus a
 * summary status of 207 when a result exists, otherwise the response's own status.
 */
package com.dorderio.app.network

import com.dorderio.app.network.ApiResponse

class BatchErrorHandler(private val completion: (List<ApiResponse<Any?>>, ApiResponse<*>) -> Unit) : (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) =
        completion(listOf(response), ApiResponse(null, if (response.result != null) 207 else response.status))
}
