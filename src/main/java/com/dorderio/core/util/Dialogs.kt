package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.okButton

// Showing a built alert: buttons tinted and described; null when it cannot be shown.

fun AlertBuilder<out AlertDialog>?.showDialog(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? = showWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)

fun showDialog(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showAlert(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? = showWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)

fun showAlert(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showCompat(
    positiveKey: String = "popup.button.ok",
    negativeKey: String = "popup.button.cancel",
    neutralKey: String = "popup.button.cancel"
): AlertDialog? = showWithButtonDescriptions(positiveKey, negativeKey, neutralKey)

fun AlertBuilder<out AlertDialog>?.showAlertDialog(): AlertDialog? = showWithButtonDescriptions()

@JvmName("showAlertDialogOf")
fun showAlertDialog(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showAlertCompat(): AlertDialog? = showWithButtonDescriptions()

@JvmName("showAlertCompatOf")
fun showAlertCompat(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

/** Shows the alert with its buttons described by these keys (see showWithButtonDescriptions). */
fun AlertBuilder<out AlertDialog>?.withButtonDescriptions(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? = showWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)

// Building alerts around a custom view

/** An alert titled [title] (none when empty) that shows [view] and [message]; [init] adds buttons. */
fun customViewDialog(
    context: Context,
    title: String,
    view: View?,
    message: String?,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)?
): AlertBuilder<AlertDialog>? = context.alertCompatCustom(title, view, message, init)

/** An alert with an OK button that closes it; [init] sets the custom view and may replace the button. */
fun Context.customAlertCompat(init: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    alertCompatInit {
        okButton { }
        init()
    }
