/*
 * Builds a solid-colour bitmap drawable the size of a layout size, to stand in for an image while
 * it loads. Every other function here passes its arguments unchanged to placeholderDrawable, so
 * all of them return the same kind of drawable. They differ only in name and in call form: a
 * top-level function or an extension on a nullable Context.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import com.dorderio.app.model.Size
import kotlin.math.roundToInt

/**
 * A block of [color] (nothing painted when null) the size of [size], standing in for an image
 * while it loads. A bitmap, so that a broken-image icon can be drawn onto it on failure.
 */
fun placeholderDrawable(context: Context?, size: Size, @ColorInt color: Int?): Drawable {
    // Non-finite sizes (NaN or infinity) and sizes that round below one become 1 pixel, because
    // createBitmap rejects zero or negative dimensions. For example, a width of 0.4 rounds to 0
    // and becomes 1, and 120.6 becomes 121.
    val width = size.width.takeIf { it.isFinite() }?.roundToInt()?.coerceAtLeast(1) ?: 1
    val height = size.height.takeIf { it.isFinite() }?.roundToInt()?.coerceAtLeast(1) ?: 1
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // A null colour leaves every pixel transparent.
    bitmap.eraseColor(color ?: Color.TRANSPARENT)
    // Without a context, the system resources give the density the drawable is scaled for.
    return BitmapDrawable(context?.resources ?: Resources.getSystem(), bitmap)
}

/**
 * This receiver form has the same JVM signature as the top-level placeholderDrawable, so it needs
 * its own JVM name. The same holds for the other renamed receiver forms.
 */
@JvmName("placeholderDrawableFor")
fun Context?.placeholderDrawable(size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(this, size, color)

fun getPlaceholderDrawable(context: Context?, size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(context, size, color)

@JvmName("getPlaceholderDrawableFor")
fun Context?.getPlaceholderDrawable(size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(this, size, color)

fun createPlaceholder(context: Context?, size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(context, size, color)

@JvmName("createPlaceholderFor")
fun Context?.createPlaceholder(size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(this, size, color)

/** The placeholder that withBrokenImageFallback marks with the broken-image icon on failure. */
fun brokenImageDrawable(context: Context?, size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(context, size, color)

@JvmName("brokenImageDrawableFor")
fun Context?.brokenImageDrawable(size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(this, size, color)

@JvmName("placeholderForIn")
fun Context?.placeholderFor(size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(this, size, color)

fun createBlankDrawable(context: Context?, size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(context, size, color)

fun brokenImagePlaceholder(context: Context?, size: Size, @ColorInt color: Int?): Drawable = placeholderDrawable(context, size, color)
