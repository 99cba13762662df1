package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.Menu
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.base.getAccentOrCustomColor
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

/*
 * The tint calls of the app's own views, screens and menus. The whitelabel ones lead to the
 * applyWhitelabel* helpers of HelpersKt.kt: they recolour only what still shows the default
 * accent, and do nothing when no custom accent is set.
 */

/** Tints every item icon of the menu with [color]. */
fun Menu.tintIcons(@ColorInt color: Int) {
    for (index in 0 until size()) {
        val item = getItem(index)
        item.icon?.let { icon -> item.icon = tint(icon, color) }
    }
}

/** A screen's options menu: its icons take [color]. */
fun Menu.tintMenu(@ColorInt color: Int) = tintIcons(color)

/** Text, link and drawable colours of the custom accent; the cursor and handles too when the text is selectable or [forceSinceTint] is set. */
fun TextView.tintTextView(ctx: Context = context, forceSinceTint: Boolean = false) =
    applyWhitelabelText(ctx, selectable = forceSinceTint || isTextSelectable)

/** An input field: its own colours, or with [useDeviceAccentColor] the colours of the input layout around it. */
fun EditText.tintEditText(fragment: Fragment? = null, useDeviceAccentColor: Boolean = false) =
    applyWhitelabel(fragment, forInputLayout = useDeviceAccentColor)

/** Font and accent colours of a material button. */
fun tintMaterialButton(button: MaterialButton, ctx: Context) = button.applyWhitelabelStyle(ctx)

/**
 * The checked colour of a compound button (or of the part [setTint] sets, such as a switch thumb),
 * taken from [tint]; true when it was recoloured. A null [ctx] uses the button's own context.
 */
fun tintCompoundButton(
    button: CompoundButton,
    ctx: Context?,
    tint: ColorStateList? = button.buttonTintList,
    setTint: ((ColorStateList) -> Unit)? = null
): Boolean = button.applyWhitelabelTint(ctx ?: button.context, 1.0f, tint, setTint)

/** As [tintCompoundButton], with the checked colour laid over the surface at [checkedAlpha] (a switch track). */
fun tintCompoundButtonColors(
    button: CompoundButton,
    ctx: Context,
    checkedAlpha: Float,
    tint: ColorStateList?,
    setTint: ((ColorStateList) -> Unit)?
): Boolean = button.applyWhitelabelTint(ctx, checkedAlpha, tint, setTint)

/** Fonts and accent colours of the child views of [group] that do not style themselves. */
fun tintChildViews(fragment: Fragment?, group: ViewGroup) = applyWhitelabelToChildren(fragment, group)

/** The dialog's buttons take the accent (or custom accent) colour. */
fun AlertDialog.tintDialogButtons() {
    val accent = getAccentOrCustomColor(context)
    for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL))
        getButton(which)?.setTextColor(accent)
}

/** The neutral overlay of the dialog theme of [context] (see Context.applyNeutralOverlay). */
fun applyNeutralOverlay(context: Context, dark: Boolean?) = context.applyNeutralOverlay(dark)
