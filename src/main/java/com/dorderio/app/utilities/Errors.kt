package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.util.iToast
import com.dorderio.presentations.R

/*
 * Short error notices for a failed request or action. Callers reach them from an activity, a
 * fragment or a plain context, with or without a message of their own; the notice is the app's
 * toast (core iToast: main thread, skipped for a finishing activity). A missing host (a fragment
 * no longer attached, a null context) shows nothing.
 */

internal fun Context.toastOnMain(message: CharSequence) = iToast(message.toString())

/** Shows the given message, or the generic "could not process your request" one. */
fun Context?.showErrorMessage(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) {
    this?.toastOnMain(getString(messageId))
}

fun Fragment?.showErrorMessage(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    this?.context.showErrorMessage(messageId)

@JvmName("showErrorMessageIn")
fun showErrorMessage(context: Context?) = context.showErrorMessage()

@JvmName("showErrorMessageIn")
fun showErrorMessage(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showErrorMessageIn")
fun showErrorMessage(@StringRes messageId: Int, context: Context?) = context.showErrorMessage(messageId)

@JvmName("showErrorMessageIn")
fun showErrorMessage(@StringRes messageId: Int, fragment: Fragment?) = fragment.showErrorMessage(messageId)

/** The generic error notice. */
fun Context?.showError() = showErrorMessage()

fun Fragment?.showError() = this?.context.showErrorMessage()

@JvmName("showErrorIn")
fun showError(context: Context?) = context.showErrorMessage()

@JvmName("showErrorIn")
fun showError(fragment: Fragment?) = fragment.showErrorMessage()

fun Context?.showGenericError() = showErrorMessage()

fun Fragment?.showGenericError() = this?.context.showErrorMessage()

@JvmName("showGenericErrorIn")
fun showGenericError(context: Context?) = context.showErrorMessage()

@JvmName("showGenericErrorIn")
fun showGenericError(fragment: Fragment?) = fragment.showErrorMessage()

/** A failed request that the connection explains: asks the user to check it. */
fun Context?.showNetworkError() = showErrorMessage(R.string.please_check_your_connection)

fun Fragment?.showNetworkError() = this?.context.showNetworkError()

fun Context?.showConnectionError() = showNetworkError()

fun Fragment?.showConnectionError() = this?.context.showNetworkError()

@JvmName("showConnectionErrorIn")
fun showConnectionError(context: Context?) = context.showNetworkError()

/** The generic error notice under the other names callers use. */
fun Context?.showErrorToast(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    showErrorMessage(messageId)

fun Fragment?.showErrorToast(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    this?.context.showErrorMessage(messageId)

@JvmName("showErrorToastIn")
fun showErrorToast(context: Context?, @StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    context.showErrorMessage(messageId)

@JvmName("showErrorToastIn")
fun showErrorToast(fragment: Fragment?, @StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    fragment.showErrorMessage(messageId)

fun Context?.toastError(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    showErrorMessage(messageId)

fun Fragment?.toastError(@StringRes messageId: Int = R.string.we_could_not_process_your_request_at_this_time) =
    this?.context.showErrorMessage(messageId)

@JvmName("toastErrorIn")
fun toastError(context: Context?) = context.showErrorMessage()

@JvmName("toastErrorIn")
fun toastError(fragment: Fragment?) = fragment.showErrorMessage()

fun Context?.errorToast() = showErrorMessage()

fun Fragment?.errorToast() = this?.context.showErrorMessage()

fun Context?.showGenericErrorToast() = showErrorMessage()

fun Fragment?.showGenericErrorToast() = this?.context.showErrorMessage()

fun Context?.showUnknownError() = showErrorMessage()

fun Fragment?.showUnknownError() = this?.context.showErrorMessage()

fun Context?.showLoadError() = showErrorMessage()

fun Fragment?.showLoadError() = this?.context.showErrorMessage()

@JvmName("showLoadErrorIn")
fun showLoadError(context: Context?) = context.showErrorMessage()

@JvmName("showLoadErrorIn")
fun showLoadError(fragment: Fragment?) = fragment.showErrorMessage()

fun Context?.showLoadingError() = showErrorMessage()

fun Fragment?.showLoadingError() = this?.context.showErrorMessage()

@JvmName("showLoadingErrorIn")
fun showLoadingError(context: Context?) = context.showErrorMessage()

@JvmName("showLoadingErrorIn")
fun showLoadingError(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showDownloadErrorIn")
fun showDownloadError(context: Context?) = context.showErrorMessage()

@JvmName("showDownloadErrorIn")
fun showDownloadError(fragment: Fragment?) = fragment.showErrorMessage()

/*
 * The same generic notice for the particular failures callers name (project, search, delete,
 * file, request, sign-in, company, custom format, invalid response, data, load, login, SVG,
 * download, failure): with the host as receiver or as the argument.
 */

fun Context?.showProjectError() = showErrorMessage()

fun Fragment?.showProjectError() = this?.context.showErrorMessage()

fun Context?.showSearchError() = showErrorMessage()

fun Fragment?.showSearchError() = this?.context.showErrorMessage()

fun Context?.showDeleteError() = showErrorMessage()

fun Fragment?.showDeleteError() = this?.context.showErrorMessage()

fun Context?.showFileError() = showErrorMessage()

fun Fragment?.showFileError() = this?.context.showErrorMessage()

fun Context?.showRequestError() = showErrorMessage()

fun Fragment?.showRequestError() = this?.context.showErrorMessage()

fun Context?.showSignInError() = showErrorMessage()

fun Fragment?.showSignInError() = this?.context.showErrorMessage()

fun Context?.showCompanyError() = showErrorMessage()

fun Fragment?.showCompanyError() = this?.context.showErrorMessage()

fun Context?.showCustomFormatError() = showErrorMessage()

fun Fragment?.showCustomFormatError() = this?.context.showErrorMessage()

fun Context?.showInvalidResponse() = showErrorMessage()

fun Fragment?.showInvalidResponse() = this?.context.showErrorMessage()

@JvmName("showDataErrorIn")
fun showDataError(context: Context?) = context.showErrorMessage()

@JvmName("showDataErrorIn")
fun showDataError(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showLoadFailedIn")
fun showLoadFailed(context: Context?) = context.showErrorMessage()

@JvmName("showLoadFailedIn")
fun showLoadFailed(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showLoginErrorIn")
fun showLoginError(context: Context?) = context.showErrorMessage()

@JvmName("showLoginErrorIn")
fun showLoginError(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showSvgErrorIn")
fun showSvgError(context: Context?) = context.showErrorMessage()

@JvmName("showSvgErrorIn")
fun showSvgError(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showDownloadFailedIn")
fun showDownloadFailed(context: Context?) = context.showErrorMessage()

@JvmName("showDownloadFailedIn")
fun showDownloadFailed(fragment: Fragment?) = fragment.showErrorMessage()

@JvmName("showFailureMessageIn")
fun showFailureMessage(context: Context?) = context.showErrorMessage()

@JvmName("showFailureMessageIn")
fun showFailureMessage(fragment: Fragment?) = fragment.showErrorMessage()

/** Without a connection: asks the user to check it. */
fun Context?.showOfflineError() = showNetworkError()

fun Fragment?.showOfflineError() = this?.context.showNetworkError()

/** A fragment's error notice with its own message. */
fun Fragment?.showFragmentError(@StringRes messageId: Int) = this?.context.showErrorMessage(messageId)

/** The generic error as an alert the user dismisses, for an activity still shown. */
fun Context?.showErrorDialog() {
    val activity = this as? Activity ?: return
    if (activity.isFinishing || activity.isDestroyed)
        return
    AlertDialog.Builder(activity)
        .setMessage(R.string.we_could_not_process_your_request_at_this_time)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun Fragment?.showErrorDialog() = this?.activity.showErrorDialog()
