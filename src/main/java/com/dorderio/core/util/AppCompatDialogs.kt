/*
 * Builds and shows AppCompat-styled dialogs through Anko's AlertBuilder, from a Context or a
 * Fragment. Most Context builders go through getActivity and return null when there is no
 * activity, and Fragment variants forward to their activity, giving null when it is absent.
 * Builders are then shown with showWithButtonDescriptions, which tints the buttons, sets content
 * descriptions and turns show failures into null. The progress, text-input and checkbox dialogs
 * inflate their own layouts in a themed wrapper context chosen from the dark-mode flags, and the
 * Dialog extensions update views in those layouts after the dialog is shown.
 */
package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.dorderio.core.R
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.isDarkModeEnabled
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.find
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.progressDialog
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Only builds the dialog and does not show it; the result is null when getActivity finds no
 * activity, so callers chain the nullable show helpers below.
 */
fun Context.alertCompatInit(init: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    getActivity()?.alert(Appcompat, init)

/**
 * Uses a message resource and an optional title resource, passing init to Anko so it can add
 * buttons or override either text.
 */
fun Context.alertCompat(
    stringId: Int,
    headingId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = getActivity()?.alert(Appcompat, stringId, headingId, init)

fun Context.alertCompatMessage(
    message: String,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = getActivity()?.alert(Appcompat, message, heading, init)

/**
 * Returns null when the fragment has no activity, so the builder is skipped without throwing.
 */
fun Fragment.alertCompatForFragment(
    stringId: Int,
    headingId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.alertCompat(stringId, headingId, init)

fun Fragment.alertCompatMessageForFragment(
    message: String,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.alertCompatMessage(message, heading, init)

/** An alert built only by [init] (no message given up front). */
fun Context.alertCompat(init: AlertBuilder<out AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? = alertCompatInit(init)

/** [Context.alertCompat] in the fragment's activity; null without one. */
fun Fragment.alertCompat(
    stringId: Int,
    headingId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = activity?.alertCompat(stringId, headingId, init)

/** An alert with a text [message] (none when null) and [heading] in the fragment's activity; null without one. */
fun Fragment.alertCompat(
    message: String?,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? {
    // A detached fragment yields null before any builder is made.
    val activity = activity ?: return null
    // With no message, the init-only builder is used so the dialog gets a title and whatever init
    // adds, but no message text.
    return if (message != null)
        activity.alertCompatMessage(message, heading, init)
    else
        activity.alertCompatInit {
            // The title is assigned only for a non-null heading, so a null heading leaves the
            // dialog untitled.
            heading?.let { title = it }
            init?.invoke(this)
        }
}

fun Context.alertCompatCustom(
    title: String,
    view: View?,
    message: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = getActivity()?.alertCompatInit {
    // An empty title is treated as no title rather than shown as a blank title row.
    if (title.isNotEmpty())
        this.title = title

    if (message != null)
        this.message = message

    if (view != null)
        customView = view

    // init runs after title, message and view are applied, so it can override any of them.
    if (init != null)
        init()
}

/** [Context.alertCompatCustom] titled [title] in the fragment's activity; null without one. */
fun Fragment.alertCompatCustom(title: String, init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    activity?.alertCompatCustom(title, null, null, init)

fun Context.alertCompatCustomTitle(
    title: Int,
    view: View? = null,
    messageId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = getActivity()?.alertCompatInit {
    // Unlike alertCompatCustom, the title is always set here because it is a required resource id.
    titleResource = title

    if (messageId != null)
        messageResource = messageId

    if (view != null)
        customView = view

    if (init != null)
        init()
}

fun Fragment.alertCompatCustomForFragment(
    title: Int,
    view: View? = null,
    messageId: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.alertCompatCustomTitle(title, view, messageId, init)

/**
 * Calls alert on the Context itself rather than on getActivity, so the builder is never null;
 * onClick receives the position of the tapped entry in items.
 */
fun Context.alertCompatSelector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (index: Int) -> Unit
): AlertBuilder<AlertDialog> = alert(Appcompat) {
    if (title != null)
        this.title = title

    items(items) { _, _, which -> onClick(which) }
}

fun Fragment.alertCompatSelectorForFragment(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (index: Int) -> Unit
) = activity?.alertCompatSelector(title, items) {
    // The index is delivered only if isActive holds at the moment of the tap; otherwise the click
    // is dropped.
    if (isActive)
        onClick(it)
}

// Show methods
fun AlertBuilder<out AlertDialog>?.showWithButtonDescriptions(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? = try {
    // A null builder or a null show result gives null. Buttons are tinted first, then each button
    // that exists gets its description; missing buttons are skipped by the safe calls.
    this?.show()?.apply {
        tintDialogButtons()

        // descriptions
        getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = positiveContentDescription
        getButton(AlertDialog.BUTTON_NEGATIVE)?.contentDescription = negativeContentDescription
        // By default the neutral button gets the same description as the negative one.
        getButton(AlertDialog.BUTTON_NEUTRAL)?.contentDescription = neutralContentDescription
    }
} catch (e: Throwable) {
    // Cancellation is rethrown so coroutine cancellation still propagates; any other failure is
    // logged at debug level and turned into a null dialog.
    if (e is CancellationException)
        throw e
    logException(Log.DEBUG, e)
    null
}

/**
 * The dialog can then be closed only by its buttons or by code, not by Back or by touching
 * outside.
 */
fun AlertBuilder<out AlertDialog>?.showNonCancelable(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
) = showWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)?.apply {
    setCanceledOnTouchOutside(false)
    setCancelable(false)
}

fun Context.getProgressDialogCompat(
    message: String?,
    heading: String?,
    indeterminate: Boolean
): Dialog? {
    val result: Result<Dialog?> = try {
        // The dark dialog style is used only when isDarkModeEnabled is false and isDarkBackground
        // is true.
        val isDarkMode = !isDarkModeEnabled && isDarkBackground
        val themedContext = ContextThemeWrapper(this, if (isDarkMode) R.style.StyledDialog_Dark else R.style.StyledDialog)
        applyNeutralOverlay(themedContext, isDarkMode)

        // Only the indeterminate layout has a dark variant; the determinate layout is shared by
        // both themes.
        val layoutId = when {
            indeterminate -> if (isDarkMode) R.layout.dialog_progress_custom_indeterminate_dark else R.layout.dialog_progress_custom_indeterminate
            else -> R.layout.dialog_progress_custom_determinate
        }

        val layoutInflater = themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The decor view is passed only to give the root layout params; attachToRoot is false, so
        // the view stays detached until it becomes the dialog's custom view.
        val view = layoutInflater.inflate(layoutId, getActivity()?.window?.decorView as? ViewGroup, false)

        var titleVisible = false

        // The heading goes into the layout's own heading view when one exists; otherwise
        // titleVisible stays false and the heading becomes the dialog title below.
        if (heading != null)
            (view.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
                it.text = heading
                it.visibility = View.VISIBLE
                titleVisible = true
            }

        if (message != null) {
            // find throws when the layout lacks the message view; that is caught below and leads
            // to the platform fallback.
            view.find<TextView>(R.id.tvProgressMessage).let {
                it.text = message
                it.visibility = View.VISIBLE
            }
        }

        // showWithButtonDescriptions catches its own failures and returns null, so a failed show
        // gives success(null) and does not trigger the fallback.
        Result.success(themedContext.alertCompatInit {
            if (heading != null && !titleVisible)
                title = heading

            customView = view
        }.showWithButtonDescriptions())
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e
        logException(Log.ERROR, e)
        Result.failure(e)
    }

    // The Anko platform progress dialog is tried only when building the custom dialog threw.
    if (result.exceptionOrNull() != null) {
        // Fall back to the platform progress dialog
        val fallback: Result<Dialog> = try {
            Result.success(
                if (indeterminate) indeterminateProgressDialog(message, heading)
                else progressDialog(message, heading)
            )
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logException(Log.ERROR, e)
            Result.failure(e)
        }
        // If the fallback also fails, the error is logged and null is returned.
        return fallback.getOrNull()
    }

    return result.getOrNull()
}

/**
 * Resource ids are resolved to strings first; a null id passes null, so that text is left out.
 */
fun Context.showProgressDialog(
    messageId: Int? = null,
    headingId: Int? = null,
    indeterminate: Boolean = true
): Dialog? = getProgressDialogCompat(messageId?.let { getString(it) }, headingId?.let { getString(it) }, indeterminate)

/**
 * A null heading hides the heading view; when the dialog has no heading view, the window title is
 * set instead.
 */
fun Dialog.setProgressHeading(heading: String?) {
    (findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
        it.text = heading
        it.visibility = if (heading != null) View.VISIBLE else View.GONE
    } ?: setTitle(heading)
}

/**
 * The resource variant always makes the message visible and does nothing when the dialog has no
 * message view.
 */
fun Dialog.setProgressMessage(messageId: Int) {
    (findViewById<View>(R.id.tvProgressMessage) as? TextView)?.let {
        it.setText(messageId)
        it.visibility = View.VISIBLE
    }
}

/**
 * A null message clears and hides the view, so the area collapses.
 */
fun Dialog.setProgressMessage(message: String?) {
    (findViewById<View>(R.id.tvProgressMessage) as? TextView)?.let {
        it.text = message
        it.visibility = if (message != null) View.VISIBLE else View.GONE
    }
}

/**
 * With no heading view, the dialog's title is set from the resource instead.
 */
fun Dialog.setProgressHeading(headingId: Int) {
    (findViewById<View>(R.id.tvProgressHeading) as? TextView)?.let {
        it.setText(headingId)
        it.visibility = View.VISIBLE
    } ?: setTitle(headingId)
}

/**
 * Does nothing unless the dialog holds a ProgressBar with the platform progress id, as the
 * determinate layout is expected to.
 */
fun Dialog.updateProgress(progress: Int) {
    (findViewById<View>(android.R.id.progress) as? ProgressBar)?.let {
        it.progress = progress
        val value = progress.toDouble()
        // The percentage is relative to the bar's max: with max 200 and progress 50 it is 25.0,
        // shown as 25 followed by the locale's percent sign.
        val percentage = 100.0 * value / it.max
        val progressString = formatInt(percentage.roundToInt()) + percentSign(getDecimalFormatSymbols())

        // The raw number is only shown when it differs from the percentage
        (findViewById<View>(R.id.progress_number) as? TextView)?.text = if (value == percentage) null else formatInt(progress)
        (findViewById<View>(R.id.progress_percent) as? TextView)?.text = progressString
    }
}

/**
 * Resolves every text resource, then delegates to the String overload; onSubmit returns null to
 * accept the input or a string resource id to show as an error.
 */
fun Context.editTextDialog(
    etHead: Int,
    etHint: Int,
    body: Int? = null,
    etPreset: String? = null,
    inputType: Int = 0,
    etInit: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Int? // Return a string resource in case of error
): AlertDialog? = editTextDialog(
    getTextResource(etHead),
    getTextResource(etHint),
    body?.let { getTextResource(it) },
    etPreset,
    inputType,
    etInit,
    onSubmit
)

fun Context.editTextDialog(
    etHead: String,
    etHint: String,
    body: String? = null,
    etPreset: String? = null,
    inputType: Int = 0,
    etInit: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Int? // Return a string resource in case of error
): AlertDialog? {
    val isDarkMode = !isDarkModeEnabled && isDarkBackground
    val context = ContextThemeWrapper(this, if (isDarkMode) R.style.StyledDialog_Dark else R.style.StyledDialog)
    applyNeutralOverlay(context, isDarkMode)
    val inflter = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // The layout must contain the input area and the edit field with these ids, or find throws.
    val view = inflter.inflate(R.layout.dialog_edit_text, getActivity()?.window?.decorView as? ViewGroup, false)
    val inputArea = view.find<TextInputLayout>(android.R.id.inputArea)
    val et = view.find<EditText>(android.R.id.input)

    // Any input type with a password variation gets the show/hide toggle icon.
    if ((inputType and InputType.TYPE_MASK_VARIATION) in setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        )
    )
        inputArea.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

    inputArea.hint = etHint
    // TYPE_CLASS_TEXT is ORed in when no class is given, so an inputType of 0 still gives a text field.
    et.inputType = if ((inputType and InputType.TYPE_MASK_CLASS) == 0) inputType or InputType.TYPE_CLASS_TEXT else inputType
    et.imeOptions = EditorInfo.IME_ACTION_DONE
    et.setText(etPreset)

    // Both buttons get empty handlers so that they exist; the positive button's click is replaced
    // after showing, so it no longer closes the dialog before the input is checked.
    val dialog = alertCompatCustom(etHead, view, body) {
        positiveButton(android.R.string.ok) { }
        negativeButton(android.R.string.cancel) { }
    }.showWithButtonDescriptions()

    // The keyboard's Done action runs the same check as the positive button.
    et.onImeAction {
        hideKeyboard(et)

        // A non-null result keeps the dialog open and shows that string resource as an error on
        // the field.
        val error = onSubmit(et.string)
        if (error != null)
            showErrorImpl(et, error)
        else
            dialog?.dismissSafely()
    }

    // etInit runs after the dialog is shown and the Done handler is set, so it can still change
    // the field or that behaviour.
    etInit?.invoke(et)

    // Validate before dismissing when the positive button is pressed
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
        hideKeyboard(et)

        val error = onSubmit(et.string)
        if (error != null)
            showErrorImpl(et, error)
        else
            dialog.dismissSafely()
    }

    return dialog
}

fun Fragment.editTextDialog(
    etHead: Int,
    etHint: Int,
    body: Int? = null,
    etPreset: String? = null,
    inputType: Int = 0,
    etInit: ((EditText) -> Unit)? = null,
    onSubmit: (String) -> Int? // Return a string resource in case of error
) = activity?.editTextDialog(etHead, etHint, body, etPreset, inputType, etInit, onSubmit)

/**
 * Resolves the resource ids to text and delegates to the String overload.
 */
fun Context.checkBoxDialog(
    checkBoxTextId: Int,
    @StringRes headingId: Int,
    @StringRes bodyId: Int? = null,
    checkboxChecked: Boolean = false,
    init: ((builder: AlertBuilder<out AlertDialog>, view: View) -> Unit)? = null,
    onChanged: (Boolean) -> Unit
): AlertDialog? = checkBoxDialog(
    getTextResource(checkBoxTextId),
    getTextResource(headingId),
    bodyId?.let { getTextResource(it) },
    checkboxChecked,
    init,
    onChanged
)

fun Context.checkBoxDialog(
    checkBoxText: String,
    heading: String,
    body: String? = null,
    checkboxChecked: Boolean = false,
    init: ((builder: AlertBuilder<out AlertDialog>, view: View) -> Unit)? = null,
    onChanged: (Boolean) -> Unit
): AlertDialog? {
    val isDarkMode = !isDarkModeEnabled && isDarkBackground
    val context = ContextThemeWrapper(this, if (isDarkMode) R.style.StyledDialog_Dark else R.style.StyledDialog)
    applyNeutralOverlay(context, isDarkMode)
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.dialog_check_box, getActivity()?.window?.decorView as? ViewGroup, false)
    // Each toggle is reported to onChanged at once, not when the dialog is confirmed or closed.
    view.find<CompoundButton>(android.R.id.checkbox).apply {
        isChecked = checkboxChecked
        text = checkBoxText
        setOnCheckedChangeListener { _, isChecked ->
            onChanged(isChecked)
        }
    }
    return alertCompatCustom(heading, view, body) {
        // invoke returns Unit, which is not null, so the default OK button is added only when init
        // is null; a supplied init must add its own buttons.
        init?.invoke(this, view) ?: positiveButton(android.R.string.ok) { }
    }.showWithButtonDescriptions()
}
