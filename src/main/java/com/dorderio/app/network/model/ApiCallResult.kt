package com.dorderio.app.network.model

/**
 * The outcome of a repository call: [Success] with its value, or a [Failure] with the HTTP status
 * and what the server or the repository said about it ([E]).
 */
sealed class ApiCallResult<out T, out E> {

    /** The call worked ([Success]). */
    val success: Boolean get() = this is Success

    /** The value of a call that worked, null for a failure. */
    open val data: T? get() = null

    /** Runs [block] with the value when the call worked. */
    inline fun success(block: (T) -> Unit) {
        if (this is Success) block(value)
    }

    /** Runs [block] with the status when the call failed. */
    inline fun failure(block: (Int) -> Unit) {
        if (this is Failure) block(code)
    }

    data class Success<out T>(val value: T) : ApiCallResult<T, Nothing>() {
        override val data: T get() = value
    }

    open class Failure<out E>(val code: Int, val error: E? = null) : ApiCallResult<Nothing, E>() {
        val status: Int get() = code
        val httpStatus: Int get() = code

        /** What the server answered (or the repository said) about the failure. */
        val result: E? get() = error

        open val message: String get() = error?.toString().orEmpty()

        override fun toString() = "Failure($code, $error)"
    }

    /**
     * A call that failed while it was still pending for others (its result is shared): a failure
     * with a [message] for the user.
     */
    class Error<out E>(code: Int, override val message: String) : Failure<E>(code) {
        override fun toString() = "Error($code, $message)"
    }
}
