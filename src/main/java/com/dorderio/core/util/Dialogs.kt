package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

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

fun showAlertDialog(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

fun AlertBuilder<out AlertDialog>?.showAlertCompat(): AlertDialog? = showWithButtonDescriptions()

fun showAlertCompat(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()
