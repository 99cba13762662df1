package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/*
 * Plain notices as toasts, in the call forms used: with the host as receiver or as an argument
 * (before or after the message), through Errors.kt's toastOnMain (core iToast); a null host shows
 * nothing.
 */

fun Context?.showToast(@StringRes messageId: Int) {
    this?.toastOnMain(getString(messageId))
}

fun Context?.showToast(message: CharSequence) {
    this?.toastOnMain(message)
}

fun Fragment?.showToast(@StringRes messageId: Int) = this?.context.showToast(messageId)

fun Fragment?.showToast(message: CharSequence) = this?.context.showToast(message)

@JvmName("showToastIn")
fun showToast(@StringRes messageId: Int, context: Context?) = context.showToast(messageId)

@JvmName("showToastIn")
fun showToast(message: CharSequence, context: Context?) = context.showToast(message)

@JvmName("showToastIn")
fun showToast(context: Context?, @StringRes messageId: Int) = context.showToast(messageId)

@JvmName("showToastIn")
fun showToast(fragment: Fragment?, @StringRes messageId: Int) = fragment.showToast(messageId)

fun Context?.toast(@StringRes messageId: Int) = showToast(messageId)

fun Fragment?.toast(@StringRes messageId: Int) = this?.context.showToast(messageId)

@JvmName("toastIn")
fun toast(@StringRes messageId: Int, context: Context?) = context.showToast(messageId)
