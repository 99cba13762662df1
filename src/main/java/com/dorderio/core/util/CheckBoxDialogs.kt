package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

/*
 * An alert with one check box (checkBoxDialog of AppCompatDialogs.kt), in the forms its callers use:
 * [setup] builds the buttons with the dialog's view at hand (the default is an OK button), and
 * [onChanged] gets every toggle of the check box.
 */

fun Context.showCheckBoxDialog(
    checkBoxText: String,
    title: String?,
    message: String?,
    checked: Boolean,
    setup: (AlertBuilder<AlertDialog>.(View) -> Unit)?,
    onChanged: (Boolean) -> Unit
): AlertDialog? {
    val init: ((AlertBuilder<out AlertDialog>, View) -> Unit)? = if (setup == null) null else ({ builder: AlertBuilder<out AlertDialog>, view: View ->
        @Suppress("UNCHECKED_CAST")
        (builder as AlertBuilder<AlertDialog>).setup(view)
    })
    return checkBoxDialog(checkBoxText, title ?: "", message?.takeIf { it.isNotEmpty() }, checked, init, onChanged)
}

@JvmName("showCheckBoxDialogIn")
fun showCheckBoxDialog(
    context: Context,
    checkBoxText: String,
    title: String?,
    message: String?,
    checked: Boolean,
    setup: (AlertBuilder<AlertDialog>.(View) -> Unit)?,
    onChanged: (Boolean) -> Unit
): AlertDialog? = context.showCheckBoxDialog(checkBoxText, title, message, checked, setup, onChanged)

fun Context.showCheckBoxDialogRes(
    @androidx.annotation.StringRes checkBoxText: Int,
    @androidx.annotation.StringRes title: Int,
    @androidx.annotation.StringRes message: Int?,
    checked: Boolean,
    setup: (AlertBuilder<AlertDialog>.(View) -> Unit)?,
    onChanged: (Boolean) -> Unit
): AlertDialog? = showCheckBoxDialog(getString(checkBoxText), getString(title), message?.let { getString(it) }, checked, setup, onChanged)
