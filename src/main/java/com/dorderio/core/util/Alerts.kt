package com.dorderio.core.util

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder

/*
 * Building AppCompat alerts (see AppCompatDialogs.kt) in the call forms of their callers. They
 * return the builder (null without an activity); showDialog/showCompat ... show it.
 */

/** An alert with [message] and the title [title] (none when null). */
fun alert(context: Context, message: String, title: String?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    context.alertCompatMessage(message, title, init)

fun Context.alert(@StringRes messageId: Int, @StringRes titleId: Int?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    alertCompat(messageId, titleId, init)

fun Context.alertMessage(message: String, title: String?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    alertCompatMessage(message, title, init)

fun alertCompatRes(context: Context, @StringRes messageId: Int, @StringRes titleId: Int?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    context.alertCompat(messageId, titleId, init)

fun fragmentAlert(fragment: Fragment, message: String, title: String?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    fragment.alertCompatMessageForFragment(message, title, init)

/** An alert that [init] fills in entirely (title, view, buttons). */
fun customAlert(context: Context, init: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    context.alertCompatInit(init)

/** An alert titled [title] around [view]. */
fun Context.buildAlert(title: String, view: android.view.View?, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    alertCompatCustom(title, view, null, init)

/** A list of [items] titled [title]; [onClick] gets the index picked. */
fun selectorCompat(context: Context, title: CharSequence?, items: List<CharSequence>, onClick: (index: Int) -> Unit): AlertBuilder<AlertDialog> =
    context.alertCompatSelector(title, items, onClick)

fun Context.selectionDialog(title: CharSequence?, items: List<CharSequence>, onClick: (index: Int) -> Unit): AlertBuilder<AlertDialog> =
    alertCompatSelector(title, items, onClick)

/** Shows a built alert (see showWithButtonDescriptions). */
fun alertCompatShow(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

/** Shows a built alert, the positive button described by [positiveButtonTestKey]. */
fun showDialog(
    builder: AlertBuilder<out AlertDialog>?,
    positiveButtonTestKey: String,
    negativeButtonTestKey: String = "popup.button.cancel",
    neutralButtonTestKey: String = "popup.button.cancel"
): AlertDialog? = builder.showWithButtonDescriptions(positiveButtonTestKey, negativeButtonTestKey, neutralButtonTestKey)
