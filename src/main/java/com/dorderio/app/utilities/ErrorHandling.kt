package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import java.io.IOException

/** Tells the user that [throwable] stopped the request: a connection problem, or a general failure. */
fun Context?.handleError(throwable: Throwable?) {
    if (throwable is IOException) showNetworkError() else showErrorMessage()
}

/** Tells the user the request failed unexpectedly (the generic error message). */
@Suppress("FunctionName")
fun Fragment?.UNEXPECTED_ERROR() = showErrorMessage()

/** Tells the user the data could not be loaded, with [message]. */
@Suppress("FunctionName")
fun Fragment?.UNABLE_TO_GET_DATA(@StringRes message: Int) = showErrorMessage(message)
