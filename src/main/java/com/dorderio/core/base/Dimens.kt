package com.dorderio.core.base

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.DisplayMetrics
import androidx.annotation.BoolRes
import androidx.annotation.DimenRes
import androidx.annotation.Dimension
import androidx.annotation.IntegerRes
import androidx.fragment.app.Fragment

// DP =================================

/** [value] dp in px. */
@Dimension
fun dp(value: Number): Float = value.toFloat().dpToPx()

@Dimension
fun dip(value: Number): Float = value.toFloat().dpToPx()

/** This many dp in px. */
@get:Dimension
val Number.dpAsPx: Float get() = toFloat().dpToPx()

// DIMENSION RESOURCES ================

@Dimension
fun dimen(@DimenRes id: Int): Int = id.getDimensionPixelSize()

@Dimension
fun dimenPx(@DimenRes id: Int): Int = id.getDimensionPixelSize()

@Dimension
fun dimenOf(@DimenRes id: Int): Int = id.getDimensionPixelSize()

@Dimension
fun dimensionPixelSize(@DimenRes id: Int): Int = id.getDimensionPixelSize()

/** The exact size of this dimension resource in px. */
@get:Dimension
val @receiver:DimenRes Int.dimension: Float get() = appContext().resources.getDimension(this)

/** The elevation of the app's toolbars (and of shadows that stand for them). */
@Dimension
fun defaultElevation(): Float = toolbarElevation

@Dimension
fun appBarElevation(): Float = toolbarElevation

// OTHER RESOURCES ====================

fun getBooleanResource(@BoolRes id: Int): Boolean = id.booleanResource

fun bool(@BoolRes id: Int): Boolean = id.booleanResource

val @receiver:BoolRes Int.bool: Boolean get() = booleanResource

fun getIntegerResource(@IntegerRes id: Int): Int = id.integerResource

fun integerOf(@IntegerRes id: Int): Int = id.integerResource

fun integerResource(@IntegerRes id: Int): Int = id.integerResource

/** The id of the resource of [type] named [name], 0 if there is none. */
fun resourceId(name: String, type: String): Int = name.getResourceId(type)

/** The id of the resource [name] of [type] ("string", "drawable" ...), 0 when there is none. */
fun getResourceId(name: String, type: String): Int = name.getResourceId(type)

fun resIdByName(name: String, type: String): Int = name.getResourceId(type)

// DISPLAY ============================

fun getDisplayMetrics2(): DisplayMetrics = displayMetrics

val screenSize: DisplayMetrics get() = displayMetrics

fun getResourcesConfiguration(): Configuration = resourcesConfiguration

val fragmentConfiguration: Configuration get() = resourcesConfiguration

/** The configuration a fragment lays out with (see Fragment.configuration). */
fun getFragmentConfiguration(fragment: Fragment): Configuration = fragment.configuration

fun Configuration.screenSize(useDensity: Boolean = true, orientation: Int? = null): Point = getScreenSizeDp(useDensity, orientation)

fun Configuration.screenSizeDp(useDensity: Boolean = true, orientation: Int? = null): Point = getScreenSizeDp(useDensity, orientation)

fun getScreenSizeDp(configuration: Configuration, useDensity: Boolean, orientation: Int?): Point =
    configuration.getScreenSizeDp(useDensity, orientation)

/** The screen size of [context]'s configuration in dp (px without [useDensity]). */
fun displaySizeDp(context: Context, useDensity: Boolean, orientation: Int?): Point =
    context.resources.configuration.getScreenSizeDp(useDensity, orientation)

fun Context.isLandscapeLc(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/** `true` for large and extra large screens. */
val Context.isLargeScreen: Boolean
    get() = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)

fun isAndroidNougatOrLater(): Boolean = isAtLeastNougat()

@get:JvmName("isAndroidNougatOrLaterValue")
val isAndroidNougatOrLater: Boolean get() = isAtLeastNougat()

fun isAtLeastQ(context: Context? = null): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

fun getBoolean(@BoolRes id: Int): Boolean = id.booleanResource

fun getDimensionPixelSize(@DimenRes id: Int): Int = id.getDimensionPixelSize()

fun dpToPx(value: Number): Float = value.toFloat().dpToPx()

/** This dimension resource in pixels. */
val @receiver:DimenRes Int.resDimenPx: Int get() = getDimensionPixelSize()

/** The id of the resource of [type] named by this string (0 if there is none). */
fun String.resToId(type: String): Int = getResourceId(type)

/** [Double.formatDecimal] in call form. */
fun formatDecimal(value: Double): String = value.formatDecimal()
