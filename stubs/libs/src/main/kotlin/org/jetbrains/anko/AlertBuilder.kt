// Stands in for Anko's dialog builder (org.jetbrains.anko.AlertBuilder and its button helpers): the
// interface the app's alert lambdas fill in, written from the app's calls.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View

/** Makes a builder for one kind of dialog ([D]) on a context. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

/**
 * Collects what an alert shows (title, message, custom view, buttons, items) and builds or shows the
 * dialog. Every button handler gets the dialog; the dialog closes after a button or item is chosen.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var title: CharSequence?
    var titleResource: Int
    var message: CharSequence?
    var messageResource: Int
    var customView: View?
    var icon: Drawable?

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun <T> items(items: List<T>, onItemSelected: (dialog: DialogInterface, item: T, index: Int) -> Unit)

    /** Builds the dialog and shows it. */
    fun show(): D

    /** Whether a positive button is given already. */
    val hasPositiveButton: Boolean

    // Short names some callers use for the buttons: d = positive (a second d, the positive one given, the neutral one:
    // CreditsIab's two d buttons have the positive and the neutral key), b = negative, e = neutral.
    fun d(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        if (hasPositiveButton) neutralButton(buttonTextResource, onClicked) else positiveButton(buttonTextResource, onClicked)
    fun d(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) =
        if (hasPositiveButton) neutralButton(buttonText, onClicked) else positiveButton(buttonText, onClicked)
    fun b(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) = negativeButton(buttonTextResource, onClicked)
    fun e(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) = neutralButton(buttonTextResource, onClicked)
    fun e(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) = neutralButton(buttonText, onClicked)
}

/** An OK button (the positive one). */
fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

/** A Cancel button (the negative one). */
fun AlertBuilder<*>.cancelButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(android.R.string.cancel, handler)
