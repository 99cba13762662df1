package com.dorderio.core.util

import com.dorderio.core.base.getActivity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

// ---- inflating ----

/** Inflates the layout with this group's layout params; adds it when attachToRoot. Returns the new view. */
fun ViewGroup.inflateInto(layoutId: Int, attachToRoot: Boolean): View {
    val view = LayoutInflater.from(context).inflate(layoutId, this, false)
    if (attachToRoot) addView(view)
    return view
}

@JvmName("inflateIntoOf")
fun inflateInto(parent: ViewGroup, layoutId: Int, attachToRoot: Boolean): View = parent.inflateInto(layoutId, attachToRoot)

/** Inflates the layout with the window's decor view as parent (for its layout params), not attached. */
fun inflateToDecor(layoutId: Int, context: Context): View =
    LayoutInflater.from(context).inflate(layoutId, context.getActivity()?.window?.decorView as? ViewGroup, false)

// ---- IME ----

fun TextView.setOnImeAction(action: () -> Unit) = onImeAction(action)

@JvmName("setOnImeActionOf")
fun setOnImeAction(view: TextView, action: () -> Unit) = view.onImeAction(action)

// ---- errors on text fields ----

/** Shows the error on the field's TextInputLayout, or on the field when it has none. */
fun TextView.showError(message: CharSequence?) {
    val layout = findTextInputLayout()
    if (layout != null) {
        layout.error = message
        layout.isErrorEnabled = message != null
    } else {
        error = message
    }
    if (message != null) requestFocus()
}

fun TextView.showError(@StringRes messageId: Int) = showError(context.getString(messageId))

@JvmName("showErrorOf")
fun showError(view: TextView, @StringRes messageId: Int) = view.showError(messageId)

/** The field's error line (or its input layout's) tells the user what to enter. */
fun TextView.showErrorHint(@StringRes messageId: Int) = showError(messageId)

/** Shows the error [messageId] on [view] (see showError). */
fun showErrorImpl(view: TextView, @StringRes messageId: Int) = view.showError(messageId)

/**
 * Offers [text] to this field: when the user types its first character, the rest is typed in,
 * then each of [fields] is filled with its text (typed character by character when its flag is
 * true), and [onComplete] runs.
 */
fun TextView.addAutoFill(
    text: CharSequence,
    vararg fields: Pair<Pair<TextView, CharSequence>, Boolean>,
    onComplete: (() -> Unit)? = null
): AutoFillWatcher = AutoFillWatcher(arrayOf(*fields), text, this, onComplete).also { addTextChangedListener(it) }

fun TextView.clearError() {
    val layout = findTextInputLayout()
    if (layout != null) {
        layout.error = null
        layout.isErrorEnabled = false
    } else {
        error = null
    }
}

/** The TextInputLayout holding this field, if any. */
fun View.findTextInputLayout(): TextInputLayout? {
    var p: ViewParent? = this.parent
    while (p != null) {
        if (p is TextInputLayout) return p
        p = p.parent
    }
    return null
}

@JvmName("findTextInputLayoutOf")
fun findTextInputLayout(view: View): TextInputLayout? = view.findTextInputLayout()

// ---- colours and tints ----

/** Same colour, alpha ignored. */
fun Int.colorsMatch(@ColorInt other: Int?): Boolean = rgbEquals(this, other)

@JvmName("colorsMatchOf")
fun colorsMatch(@ColorInt color: Int, @ColorInt other: Int?): Boolean = rgbEquals(color, other)

fun ImageView.setImageTint(@ColorInt color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

@JvmName("setImageTintOf")
fun setImageTint(view: ImageView, @ColorInt color: Int) = view.setImageTint(color)

fun ImageView.tintView(@ColorInt color: Int) = setImageTint(color)

fun setBackgroundTint(@ColorInt color: Int, view: View) {
    ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
}

/** A plain colour background. */
fun setBackground(view: View, @ColorInt color: Int) {
    view.background = ColorDrawable(color)
}

/** Tints the image of an image view (colour 0 clears the tint), else the background: a floating action button's disc. */
fun View.tint(@ColorInt color: Int) {
    val tint = if (color == 0) null else ColorStateList.valueOf(color)
    if (this is ImageView && this !is FloatingActionButton) imageTintList = tint
    else ViewCompat.setBackgroundTintList(this, tint)
}

/** A tinted copy of the drawable. */
fun tint(drawable: Drawable, @ColorInt color: Int): Drawable =
    DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }

fun Drawable.tinted(@ColorInt color: Int): Drawable = tint(this, color)

@JvmName("tintedOf")
fun tinted(drawable: Drawable, @ColorInt color: Int): Drawable = tint(drawable, color)

// ---- long click tooltips ----

/** Shows the message as a toast next to the view on a long click. */
class TooltipLongClickListener(@StringRes private val messageId: Int, private val view: View) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean = view.showViewToastRes(messageId)
}

class ToastLongClickListener(private val view: View, private val message: CharSequence) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean = view.showViewToast(message)
}

/** See View.setFocusableState. */
fun setFocusableState(view: View, focusable: Boolean) = view.setFocusableState(focusable)
