package com.dorderio.core.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.AlertBuilder

/*
 * The (value, receiver) and other argument orders callers use for helpers declared as extensions
 * elsewhere in this package; each leads to that helper.
 */

/** [value] as JSON of the type of [typeToken] (see T.toJson(typeToken)). */
fun <T> toJson(typeToken: TypeToken<T>, value: T): String = value.toJson(typeToken)

/** [value] as JSON (see Any.toJson). */
fun toJson(value: Any): String = value.toJson()

/** Loads the image of [creator] for [owner] off the main thread; [callback] gets it (null on failure) on the main thread (see RequestCreator.fetch). */
fun <T : Any> fetch(creator: com.squareup.picasso.RequestCreator, owner: T, callback: (android.graphics.Bitmap?) -> Unit) =
    creator.fetch(owner) { _, bitmap -> callback(bitmap) }

/** Stores [value] as JSON of the type of [token] under [key] (see putTypedJson). */
fun <T> Bundle.putJson(key: String?, value: T, token: TypeToken<T>) = putTypedJson(key, value, token)

fun alertCompatMessage(
    context: Context,
    message: String,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = context.alertCompatMessage(message, heading, init)

/** Shows a built alert, its buttons described by these test keys. */
fun showAlertDialog(
    builder: AlertBuilder<out AlertDialog>?,
    positiveKey: String,
    negativeKey: String = "popup.button.cancel",
    neutralKey: String = "popup.button.cancel"
): AlertDialog? = builder.showWithButtonDescriptions(positiveKey, negativeKey, neutralKey)

fun setVisibilityWithTint(visibility: Int, view: View?) = view?.setVisibilityWithTint(visibility)

fun showFragmentToastRes(fragment: Fragment, @StringRes messageId: Int?) = fragment.showFragmentToastRes(messageId)

/** The fragment's arguments, created with room for [capacity] values when it has none. */
fun Fragment.ensureArguments(capacity: Int): Bundle = arguments ?: Bundle(capacity).also { arguments = it }

fun ensureArguments(fragment: Fragment): Bundle = fragment.ensureArguments()

fun startServiceSafely(context: Context, intent: Intent): ComponentName? = context.startServiceSafely(intent)

fun inflateLayout(layoutId: Int, activity: Activity): View = activity.inflateLayout(layoutId)

/** Shows [dialog] (see Dialog.showSafely); nothing for null. */
fun showSafely(dialog: android.app.Dialog?): Throwable? = dialog?.showSafely()

/** A question with Yes and No buttons in the fragment's activity; Yes runs [onYes]. Shown at once. */
fun yesNoDialog(fragment: Fragment, @StringRes messageId: Int, @StringRes titleId: Int?, onYes: () -> Unit): AlertDialog? =
    fragment.activity?.alertCompat(messageId, titleId) {
        positiveButton(android.R.string.yes) { onYes() }
        negativeButton(android.R.string.no) { }
    }.showWithButtonDescriptions()

/** A toast of the text [messageId] over [fragment]'s activity (see showFragmentToastRes). */
fun showFragmentToast(fragment: Fragment, @StringRes messageId: Int) = fragment.showFragmentToastRes(messageId)

fun alertCompat(
    context: Context,
    @StringRes messageId: Int,
    @StringRes titleId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = context.alertCompat(messageId, titleId, init)

fun alertCompat(
    context: Context,
    message: String,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = context.alertCompatMessage(message, heading, init)

/** See copyColorToClipboard(activity, text). */
fun androidx.fragment.app.FragmentActivity.copyColorToClipboard(text: String) = copyColorToClipboard(this, text)
