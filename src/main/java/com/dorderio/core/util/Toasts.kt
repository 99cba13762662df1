/*
 * Every wrapper here ends in one of two calls: showToastRes for string resources and iToast for
 * text. The wrappers differ only in receiver and name. The Fragment forms pass the fragment's
 * activity, which is null while the fragment is not attached. Snackbars are built with LENGTH_LONG
 * and shown before they are returned.
 */
package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

// Toasts go through iToast: shown on the UI thread, tracked so that eatAllToasts can cancel them.

fun Context.toast(@StringRes messageId: Int) = showToastRes(messageId)

/**
 * The CharSequence is turned into a String here, so styled text loses its spans; null stays null.
 */
fun Context.toast(message: CharSequence?) = iToast(message?.toString())

fun Fragment.toast(@StringRes messageId: Int) = activity.showToastRes(messageId)

fun Fragment.toast(message: CharSequence?) = activity.iToast(message?.toString())

fun Context.showToast(@StringRes messageId: Int) = showToastRes(messageId)

fun Context.showToast(message: String?) = iToast(message)

fun Fragment.showToast(@StringRes messageId: Int) = activity.showToastRes(messageId)

/**
 * Without this name, this function and Context.showToast(Int) would both compile to a static
 * showToast(Context, int) and clash on the JVM.
 */
@JvmName("showToastOf")
fun showToast(context: Context?, @StringRes messageId: Int) = context.showToastRes(messageId)

@JvmName("showToastOf")
fun showToast(context: Context?, message: String?) = context.iToast(message)

fun Context.showToastMessage(message: String?) = iToast(message)

fun Fragment.showToastMessage(message: String?) = activity.iToast(message)

/**
 * Renamed to avoid the same JVM clash with Context.showToastMessage.
 */
@JvmName("showToastMessageOf")
fun showToastMessage(context: Context?, message: String?) = context.iToast(message)

fun Context.showMessage(@StringRes messageId: Int) = showToastRes(messageId)

fun Context.showMessage(message: String?) = iToast(message)

fun Fragment.showMessage(@StringRes messageId: Int) = activity.showToastRes(messageId)

fun Fragment.showMessage(message: String?) = activity.iToast(message)

/** Cancels the toasts on screen, then runs andDo. */
fun Context.cancelAllToasts(andDo: (() -> Unit)? = null) = eatAllToasts(andDo)

// ---- snackbars ----

fun View.snackbar(@StringRes messageId: Int): Snackbar =
    Snackbar.make(this, messageId, Snackbar.LENGTH_LONG).also { it.show() }

/**
 * Null when the fragment has no view yet or no longer has one; no snackbar is shown then.
 */
fun Fragment.snackbar(@StringRes messageId: Int): Snackbar? = view?.snackbar(messageId)

@JvmName("snackbarOf")
fun snackbar(fragment: Fragment, @StringRes messageId: Int): Snackbar? = fragment.snackbar(messageId)

/** A toast of the text [messageId]; nothing without a context or text. */
fun showToastRes(context: android.content.Context?, @StringRes messageId: Int?) = context.showToastRes(messageId)
