package com.dorderio.app.network

/** What FirestarterK hands to its completion: the same parsed body and status as [ApiResponse]. */
typealias ApiResult<T> = ApiResponse<T>

/** The result FirestarterK hands its completion, under the name some callers give it. */
typealias FirestarterResult<T> = ApiResult<T>
