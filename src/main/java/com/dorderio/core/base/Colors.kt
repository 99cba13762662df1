package com.dorderio.core.base

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment
import com.dorderio.core.R

/*
 * Colour helpers under the names callers use; each reads the themed colours of Environment.kt.
 * "Context" parameters accept a Context, a View or a Fragment where callers pass those.
 */

/** The context of a Context, View or Fragment, else the application context (or null before setup). */
fun contextOf(owner: Any?): Context? = when (owner) {
    is Context -> owner
    is View -> owner.context
    is Fragment -> owner.activity ?: owner.context
    else -> appContextOrNull
}

// RESOURCE COLOURS ===================

@ColorInt
fun colorOf(@ColorRes id: Int, owner: Any? = null): Int = id.getColorRes(contextOf(owner))

/** The colour resource [id] in this view's context. */
@ColorInt
fun View.colorOf(@ColorRes id: Int): Int = colorOf(id, this)

@ColorInt
fun colorFrom(@ColorRes id: Int, owner: Any?): Int = colorOf(id, owner)

@ColorInt
fun colorFromRes(@ColorRes id: Int, owner: Any?): Int = colorOf(id, owner)

@ColorInt
fun colorResource(@ColorRes id: Int, owner: Any?): Int = colorOf(id, owner)

@ColorInt
fun getViewColor(@ColorRes id: Int, view: View): Int = colorOf(id, view)

@ColorInt
fun colorFor(@ColorRes id: Int, view: View): Int = colorOf(id, view)

@ColorInt
fun Context.colorFor(@ColorRes id: Int): Int = colorOf(id, this)

@ColorInt
fun Fragment.colorFor(@ColorRes id: Int): Int = colorOf(id, this)

/** The colour of the theme attribute [attr] in [context], else [defaultColor]. */
@ColorInt
fun colorFor(context: Context?, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int = context.getThemeColor(attr, defaultColor)

@ColorInt
fun Fragment.getFragmentColor(@ColorRes id: Int): Int = colorOf(id, this)

// THEME ATTRIBUTES ===================

@ColorInt
fun attrColor(owner: Any?, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int = contextOf(owner).getThemeColor(attr, defaultColor)

@ColorInt
fun attributeColor(owner: Any?, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int = attrColor(owner, attr, defaultColor)

@ColorInt
fun colorFromAttr(owner: Any?, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int = attrColor(owner, attr, defaultColor)

/** The theme's primary colour. */
@ColorInt
fun primaryColor(owner: Any?): Int = contextOf(owner).let { it.getThemeColor(R.attr.colorPrimary, it.accentColor) }

@ColorInt
fun primaryDarkColor(owner: Any?): Int = contextOf(owner).let { it.getThemeColor(R.attr.colorPrimaryDark, primaryColor(it)) }

/** The theme's accent colour (also the colour of notifications). */
@ColorInt
fun themeColor(owner: Any?): Int = contextOf(owner).accentColor

/** The accent colour the theme sets, or null if it sets none. */
@ColorInt
fun themeColorOrNull(owner: Any?): Int? = contextOf(owner).getThemeColor(R.attr.colorAccent, Color.TRANSPARENT).takeIf { it != Color.TRANSPARENT }

@ColorInt
fun accentColorOrNull(owner: Any?): Int? = themeColorOrNull(owner)

@ColorInt
fun getAccentColor(owner: Any?): Int = contextOf(owner).accentColor

@ColorInt
fun Context?.getAccentColor(): Int = accentColor

@ColorInt
fun getAccentForegroundColor(owner: Any?): Int = contextOf(owner).accentForegroundColor

@ColorInt
fun Context?.getAccentForegroundColor(): Int = accentForegroundColor

@ColorInt
fun getAccentForegroundOrCustomColor(owner: Any?): Int = contextOf(owner).getAccentOrCustomForegroundColor()

@ColorInt
fun Context?.getAccentForegroundOrCustomColor(): Int = getAccentOrCustomForegroundColor()

@ColorInt
fun getAccentOrCustomColor(owner: Any?): Int = contextOf(owner).getAccentOrCustomColor()

@get:ColorInt
val Context?.accentOrCustomColor: Int get() = getAccentOrCustomColor()

@get:ColorInt
val View.accentOrCustomColor: Int get() = getAccentOrCustomColor()

@get:ColorInt
val Fragment.accentOrCustomColor: Int get() = getAccentOrCustomColor()

@ColorInt
fun getViewAccentOrCustomColor(view: View): Int = view.getAccentOrCustomColor()

@ColorInt
@JvmName("getViewAccentOrCustomColorExt")
fun View.getViewAccentOrCustomColor(): Int = getAccentOrCustomColor()

@ColorInt
fun Fragment.getFragmentAccentOrCustomColor(): Int = getAccentOrCustomColor()

@ColorInt
fun Context?.getFragmentAccentOrCustomColor(): Int = getAccentOrCustomColor()

@get:ColorInt
@get:JvmName("fragmentAccentOrCustomColorValue")
val Fragment.fragmentAccentOrCustomColor: Int get() = getAccentOrCustomColor()

/** The custom colour adjusted to the background (see customColorAdjusted), null without one. */
@ColorInt
fun getCustomColorAdjusted(owner: Any?): Int? = contextOf(owner).customColorAdjusted

@ColorInt
fun Context?.getCustomColorAdjusted(): Int? = customColorAdjusted

/** Black or white, whichever reads on the custom colour; null without one. */
@ColorInt
fun Context?.getContrastColor(): Int? = contrastColor

@ColorInt
fun getPrimaryForegroundColor(owner: Any?): Int = contextOf(owner).primaryForegroundColor

@ColorInt
fun getBackgroundDarkColor(owner: Any?): Int = contextOf(owner).backgroundDarkColor

@ColorInt
fun Context?.getBackgroundDarkColor(): Int = backgroundDarkColor

@ColorInt
fun getBackgroundColor(owner: Any?): Int = contextOf(owner).backgroundColor

@ColorInt
fun windowBackgroundColor(owner: Any?): Int = contextOf(owner).backgroundColor

@ColorInt
fun getSurfaceColor(owner: Any?): Int = contextOf(owner).surfaceColor

@ColorInt
fun Fragment.getFragmentSurfaceColor(): Int = surfaceColor

@get:ColorInt
@get:JvmName("fragmentSurfaceColorValue")
val Fragment.fragmentSurfaceColor: Int get() = surfaceColor

@ColorInt
fun getTextColorPrimary(owner: Any?): Int = contextOf(owner).textColorPrimary

@ColorInt
fun Context?.getTextColorPrimary(): Int = textColorPrimary

@ColorInt
fun textPrimary(owner: Any?): Int = contextOf(owner).textColorPrimary

/** The theme's secondary text colour, else the inactive icon colour. */
@ColorInt
fun textSecondary(owner: Any?): Int = contextOf(owner).let { it.getThemeColor(android.R.attr.textColorSecondary, it.iconInactiveColor) }

/** The colour of text and icons drawn on the primary colour. */
@ColorInt
fun foregroundColor(owner: Any?): Int = contextOf(owner).primaryForegroundColor

@ColorInt
fun getForegroundColor(owner: Any?): Int = contextOf(owner).primaryForegroundColor

// ICON COLOURS =======================

@ColorInt
fun getIconActiveColor(owner: Any?): Int = contextOf(owner).iconActiveColor

@ColorInt
fun Context?.getIconActiveColor(): Int = iconActiveColor

@get:ColorInt
val Context?.getIconActiveColor: Int get() = iconActiveColor

@ColorInt
fun getIconInactiveColor(owner: Any?): Int = contextOf(owner).iconInactiveColor

@ColorInt
fun Context?.getIconInactiveColor(): Int = iconInactiveColor

@get:ColorInt
val Context?.getIconInactiveColor: Int get() = iconInactiveColor

@ColorInt
fun View.getIconTintColor(): Int = context.iconActiveColor

@ColorInt
fun defaultIconColor(owner: Any?): Int = contextOf(owner).iconActiveColor

// HEX ================================

/** "#RRGGBB" of [color]; the alpha is dropped. */
fun formatColorHex(@ColorInt color: Int): String = colorHexFromInt(color)

@JvmName("formatColorHexExt")
fun @receiver:ColorInt Int.formatColorHex(): String = colorHexFromInt(this)

fun @receiver:ColorInt Int.toHexColor(): String = colorHexFromInt(this)

fun colorHex(@ColorInt color: Int): String = colorHexFromInt(color)

fun colorToHex(@ColorInt color: Int): String = colorHexFromInt(color)

fun hexColor(@ColorInt color: Int): String = colorHexFromInt(color)

/** [hex] parsed (see parseColorOrNull), failures logged with [priority]; null if it isn't a colour. */
@ColorInt
fun hexToColor(priority: Int, hex: String?): Int? = hex.parseColorOrNull(priority)

@ColorInt
fun colorOrNull(priority: Int, hex: String?): Int? = hex.parseColorOrNull(priority)

// LIGHTNESS ==========================

/** One minus the weighted brightness: 0 for white, 1 for black (see Int.luminance). */
fun getLuminance(@ColorInt color: Int): Double = color.luminance

fun luminance(@ColorInt color: Int): Double = color.luminance

@JvmName("luminanceExt")
fun @receiver:ColorInt Int.luminance(): Double = luminance

fun isDarkColor(@ColorInt color: Int): Boolean = color.isDarkColor

fun isLight(@ColorInt color: Int): Boolean = !color.isDarkColor

fun isLightColor(@ColorInt color: Int): Boolean = !color.isDarkColor

/** `true` when the night UI mode is on, in [owner]'s configuration or else the app's. */
fun isNightMode(owner: Any? = null): Boolean =
    (contextOf(owner)?.resources?.configuration ?: resourcesConfiguration).uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/** `true` if the fragment's activity sets a custom colour. */
fun Fragment.isThemed(): Boolean = activity.customColorAdjusted != null

/** The background colour of [owner]'s theme (the colour a swatch is drawn on). */
fun backgroundColorOf(owner: Any?): Int = contextOf(owner).backgroundColor

// DRAWABLES ==========================

fun drawable(id: Int, owner: Any?): Drawable = id.getDrawable(contextOf(owner))

fun drawableFrom(id: Int, owner: Any?): Drawable = id.getDrawable(contextOf(owner))

fun drawableCompat(id: Int, owner: Any?): Drawable = id.getDrawable(contextOf(owner))

fun drawableOf(id: Int, owner: Any?): Drawable = id.getDrawable(contextOf(owner))

/** The theme's selectable item background, or a transparent drawable if it has none. */
fun selectableBackground(context: Context): Drawable = context.selectableItemBackground ?: ColorDrawable(Color.TRANSPARENT)

@ColorInt
fun color(@ColorRes id: Int, owner: Any? = null): Int = colorOf(id, owner)

@ColorInt
fun color(owner: Any, @ColorRes id: Int): Int = colorOf(id, owner)

/** The colour of the theme attribute [attr] in [owner]'s context, else [defaultColor]. */
@ColorInt
fun attr(owner: Any?, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int = attrColor(owner, attr, defaultColor)

/** The theme's accent colour, for a view, context or fragment. */
fun accentColor(owner: Any?): Int = contextOf(owner).accentColor

/** The theme's default text colour (textColorPrimary). */
fun defaultTextColor(owner: Any?): Int = contextOf(owner).textColorPrimary

/** The colour of text drawn in the accent: the theme's accent colour. */
fun accentTextColor(owner: Any?): Int = contextOf(owner).accentColor

fun getDrawable(@DrawableRes id: Int, owner: Any?): Drawable = id.getDrawable(contextOf(owner))

fun getColorRes(@ColorRes id: Int, owner: Any?): Int = colorOf(id, owner)

fun Context?.getPrimaryForegroundColor(): Int = primaryForegroundColor

/** [String.parseColorOrNull] in call form: a failure to parse [hex] is logged at [priority]. */
fun parseColorOrNull(priority: Int, hex: String?): Int? = hex.parseColorOrNull(priority)
