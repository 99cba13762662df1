package com.dorderio.core.util

import android.content.Context
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/*
 * An alert with one text field (editTextDialog of AppCompatDialogs.kt), in the forms its callers
 * use. [onSubmit] gets the text when the user confirms; when it returns a string resource id, that
 * text is shown as the field's error and the dialog stays open; any other result closes it.
 */

private fun ((String) -> Any?).asValidator(): (String) -> Int? = { text -> this(text) as? Int }

fun Context.textInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes body: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    init: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Any?
): AlertDialog? = editTextDialog(title, hint, body, text, inputType, init, onSubmit.asValidator())

fun Fragment.textInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes body: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    init: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Any?
): AlertDialog? = activity?.textInputDialog(title, hint, body, text, inputType, init, onSubmit)

@JvmName("textInputDialogIn")
fun textInputDialog(
    context: Context,
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes body: Int?,
    text: String?,
    inputType: Int,
    init: ((EditText) -> Unit)?,
    onSubmit: (String) -> Any?
): AlertDialog? = context.textInputDialog(title, hint, body, text, inputType, init, onSubmit)

/** [messageRes] is the hint of the field; [onCheckInput] sets the field up (for example to show an error at once). */
fun Context.showEditTextDialog(
    @StringRes title: Int,
    @StringRes messageRes: Int,
    text: String? = null,
    inputType: Int = 0,
    onCheckInput: (EditText.() -> Unit)? = null,
    onDone: (String) -> Any?
): AlertDialog? = editTextDialog(title, messageRes, null, text, inputType, onCheckInput, onDone.asValidator())

fun Fragment.showEditTextDialog(
    @StringRes title: Int,
    @StringRes messageRes: Int,
    text: String? = null,
    inputType: Int = 0,
    onCheckInput: (EditText.() -> Unit)? = null,
    onDone: (String) -> Any?
): AlertDialog? = activity?.showEditTextDialog(title, messageRes, text, inputType, onCheckInput, onDone)

fun Context.showEditTextDialog(
    title: String,
    hint: String,
    body: String?,
    text: String?,
    inputType: Int,
    init: ((EditText) -> Unit)?,
    onDone: (String) -> Any?
): AlertDialog? = editTextDialog(title, hint, body, text, inputType, init, onDone.asValidator())

fun Fragment.showEditTextDialogRes(@StringRes title: Int, @StringRes hint: Int, onDone: (String) -> Any?): AlertDialog? =
    showEditTextDialog(title, hint, onDone = onDone)

fun Context.showEditTextDialogRes(@StringRes title: Int, @StringRes hint: Int, onDone: (String) -> Any?): AlertDialog? =
    showEditTextDialog(title, hint, onDone = onDone)

/**
 * A text field dialog for [fragment]: [onDone] gets the text once the user confirms text that
 * [isValid] accepts; other text shows an "invalid value" error and keeps the dialog open.
 */
fun inputDialog(
    fragment: Fragment,
    @StringRes title: Int,
    @StringRes hint: Int,
    text: String?,
    inputType: Int,
    isValid: (String) -> Boolean,
    onDone: (String) -> Unit
): AlertDialog? = fragment.editTextDialog(title, hint, null, text, inputType, null) { input ->
    if (isValid(input)) {
        onDone(input)
        null
    } else
        com.dorderio.core.R.string.invalid_value
}
