package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout

/**
 * The tint and text field helpers in the form the app's Java views call them (HelpersKt.x). A
 * trailing Int in these forms marks which optional arguments keep their defaults (Kotlin's
 * convention for default arguments called from Java); null arguments take the defaults too.
 * resourceName lives in ResourceNames.kt; this object is the one class of that JVM name.
 */
object HelpersKt {
    /** The resource name for a constant's name (see resourceName). */
    @JvmStatic
    fun resourceName(name: String): String = com.dorderio.core.util.resourceName(name)

    @JvmStatic
    fun toLowerCaseUS(s: String): String = s.toLowerCaseUs()

    @JvmStatic
    fun findTextInputLayout(view: View): TextInputLayout? = view.findTextInputLayout()

    @JvmStatic
    fun colorsMatch(color: Int, other: Int): Boolean = rgbEquals(color, other)

    /** The accent colours of a check box or radio button (see tintCompoundButton). */
    @JvmStatic
    fun tintCompoundButton(button: CompoundButton, ctx: Context?, @Suppress("UNUSED_PARAMETER") defaults: Int): Boolean =
        tintCompoundButton(button, ctx)

    /** Tints the button again from its current tint list, after its state or tint changed. */
    @JvmStatic
    fun updateCompoundButtonTint(
        button: CompoundButton,
        ctx: Context?,
        tint: ColorStateList?,
        setTint: ((ColorStateList) -> Unit)?,
        @Suppress("UNUSED_PARAMETER") defaults: Int
    ): Boolean = tintCompoundButton(button, ctx, tint ?: button.buttonTintList, setTint)

    /** The font, check mark and text of a checked text view in the app's style (see applyWhitelabelCheckMark). */
    @JvmStatic
    fun tintCheckedTextView(view: CheckedTextView, ctx: Context) = view.applyWhitelabelCheckMark(ctx)

    @JvmStatic
    fun tintTextView(view: TextView, ctx: Context, forceSinceTint: Boolean) = view.tintTextView(ctx, forceSinceTint)

    @JvmStatic
    fun tintEditText(view: EditText, fragment: Fragment?, useDeviceAccentColor: Boolean, @Suppress("UNUSED_PARAMETER") defaults: Int) =
        view.tintEditText(fragment, useDeviceAccentColor)
}
