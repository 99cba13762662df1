package com.dorderio.core.util

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/*
 * Setting a view's text, text colour, image or colour, as extensions and through CirclePlacer
 * (the object form some screens call).
 */

fun TextView.setTextRes(@StringRes textId: Int) = setText(textId)

fun TextView.setTextResource(@StringRes textId: Int) = setText(textId)

fun TextView.setTextColorInt(@ColorInt color: Int) = setTextColor(color)

fun TextView.applyTextColor(@ColorInt color: Int) = setTextColor(color)

/** Shows a plain [color] in the image view (its image drawable becomes that colour). */
fun setImageColor(@ColorInt color: Int, view: ImageView) {
    view.setImageDrawable(android.graphics.drawable.ColorDrawable(color))
}

/**
 * Whether the fragment is attached and shown as a dialog (or inside one): its own resources then
 * carry the configuration to use.
 */
val Fragment.isShownInDialog: Boolean
    get() = isAdded && (this is DialogFragment || parentFragment is DialogFragment)

object CirclePlacer {
    @JvmStatic
    fun setTextRes(view: TextView, @StringRes textId: Int) = view.setText(textId)

    @JvmStatic
    fun setImageRes(view: ImageView, @DrawableRes drawableId: Int) = view.setImageResource(drawableId)

    /** The drawable [drawableId]; 0 clears the image. */
    @JvmStatic
    fun setImage(view: ImageView, @DrawableRes drawableId: Int) {
        if (drawableId != 0) view.setImageResource(drawableId) else view.setImageDrawable(null)
    }

    /** Fills the view's shape background with [color] (a plain colour background when it has no shape). */
    @JvmStatic
    fun setBackgroundColor(@ColorInt color: Int, view: View) {
        val shape = view.background as? GradientDrawable
        if (shape != null)
            (shape.mutate() as GradientDrawable).setColor(color)
        else
            view.setBackgroundColor(color)
    }
}

/** The colour around an image that does not fill its view (the bars beside or above it); 0 leaves them clear. */
object ImageTint {
    @JvmStatic
    fun set(@ColorInt color: Int, view: ImageView) = view.setBackgroundColor(color)
}
