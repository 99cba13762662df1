package com.dorderio.app.network.model

/**
 * The outcome of a repository call: [Success] with its value, or a failure with the HTTP status
 * and what the server or the repository said about it ([E]).
 */
sealed class ApiResult2<out T, out E> {

    data class Success<out T>(val value: T) : ApiResult2<T, Nothing>() {
        val data: T get() = value
    }

    data class Failure<out E>(val code: Int, val error: E? = null) : ApiResult2<Nothing, E>() {
        val status: Int get() = code
        val message: String get() = error?.toString().orEmpty()
    }

    /** A call that failed while it was still pending for others (its result is shared). */
    data class Error<out E>(val code: Int, val message: String) : ApiResult2<Nothing, E>() {
        val status: Int get() = code
    }
}
