/*
 * Holds process-wide UI state, such as resources, number formats, device id, directories and a
 * Chrome version, that setup fills from the Application and that refreshResources and
 * updateResources keep current. The helpers here are built on that state. Many resource, dimension
 * and string helpers dereference the global resources or textResources with !!, so setup must run
 * first. Color helpers resolve theme attributes through getThemeColor and fall back to color
 * resources. Inset helpers install listeners that add system-bar insets to the padding a view had
 * when the listener was set.
 */
package com.dorderio.core.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.annotation.AttrRes
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.Dimension
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.view.updatePaddingRelative
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dorderio.core.R
import com.dorderio.core.util.LogFilters
import com.dorderio.core.util.attachedActivity
import com.dorderio.core.util.coroutineScope
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.isShownInDialog
import com.dorderio.core.util.logAsError
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.uiThread
import com.google.gson.Gson

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the bottom of the tappable-element insets from the activity's root view; a null fragment,
 * a missing window or root insets not yet available all give false instead of throwing.
 */
val Fragment?.hasNavigationBarInset: Boolean
    get() = this?.activity?.window?.decorView?.let {
        ViewCompat.getRootWindowInsets(it)?.getInsets(WindowInsetsCompat.Type.tappableElement())?.bottom
    }?.let { it > 0 } ?: false

/** Returns `true` if the system UI overlaps the content area to display a translucent navigation bar. */
val Fragment.isTranslucentNavigation: Boolean
    get() = (attachedActivity?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION != 0

/**
 * The fallback color resource is resolved on every read, before the theme lookup, using this
 * context's theme or, for a null context, the global resources.
 */
@get:ColorInt
val Context?.iconActiveColor: Int
    get() = getThemeColor(R.attr.colorIconActive, R.color.iconActive.getColorRes(this))

@get:ColorInt
val Context?.iconInactiveColor: Int
    get() = getThemeColor(R.attr.colorIconInactive, R.color.iconInactive.getColorRes(this))

/**
 * Set inside setup's background task, so it stays null until that task runs; afterwards it holds
 * ANDROID_ID or a generated pseudo id.
 */
var deviceId: String? = null

/**
 * Assigned only when the telephony service reports a non-empty name; otherwise it keeps its
 * previous value.
 */
var networkOperatorName: String? = null

/**
 * Starts as the library package until setup assigns the application's; getResourceId uses it both
 * for the lookup and in the cache key.
 */
var packageName: String = "com.dorderio.core"
private set

/**
 * Global resources behind the !! helpers; set by setup and swapped in updateResources when a
 * context brings a different set.
 */
var resources: Resources? = null
    private set

/** To be used in generating text where localisation is required. */
private var textResources: Resources? = null

/** Cached for the current locale; reset to null when the locale changes. */
var numberFormat: NumberFormat? = null
/**
 * Second format that always shows the decimal separator and keeps at most one fraction digit;
 * built in initNumberFormats.
 */
var decimalFormat: DecimalFormat? = null
/**
 * The JvmName keeps this property's getter from clashing with the getDecimalFormatSymbols()
 * function below, which would otherwise have the same JVM signature.
 */
@get:JvmName("decimalFormatSymbolsValue")
var decimalFormatSymbols: DecimalFormatSymbols? = null

/**
 * Zeroed at the start of setup, before the SessionListener is registered at its end.
 */
var activityStarts = 0

var activityStops = 0

/**
 * Captured once in setup from the system 24-hour setting.
 */
var is24HourFormat = true
    private set

/**
 * Zero means not yet loaded; see toolbarElevation.
 */
private var cachedToolbarElevation = 0f

/**
 * Default instance, replaced in setup only when a non-null Gson is passed.
 */
var gson = Gson()
    private set

/**
 * Empty path until setup assigns the application's directory.
 */
var filesDir = File("")
    private set

var cacheDir = File("")
    private set

/**
 * Must run with the Application before any helper that reads resources, textResources, filesDir or
 * cacheDir. The synchronous steps set package name, directories, resources and Gson and notify
 * ResourcesObserver. Two doAsync blocks follow: one reads the operator name, the other reads the
 * device id and the Chrome version and only then posts onChromeVersionDetermined to the UI thread,
 * so both values are settled when the callback runs.
 */
@SuppressLint("HardwareIds")
fun setup(application: Application, gson: Gson?, onChromeVersionDetermined: Application.() -> Unit) {
    activityStarts = 0
    activityStops = 0

    is24HourFormat = DateFormat.is24HourFormat(application)

    application.doAsync {
        (application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
            ?.takeIf { it.isNotEmpty() }
            ?.let { networkOperatorName = it }
    }

    packageName = application.packageName

    filesDir = application.filesDir
    cacheDir = application.cacheDir

    // The guard leaves resources and textResources unchanged if the application reports none.
    if (application.resources != null) {
        resources = application.resources
        textResources = application.resources
    }

    // Touches the object so that it is initialised
    LogFilters
    // The fully qualified name is needed because the gson parameter shadows the top-level
    // property.
    if (gson != null) com.dorderio.core.base.gson = gson
    // Called after resources and Gson are set, so observers see the new state.
    ResourcesObserver.onResourcesUpdated(application)

    application.doAsync {
        deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)

        // Without an ANDROID_ID, a random UUID-based id is stored in preferences, so later
        // launches read back the same value instead of generating a new one.
        if (deviceId == null) {
            val preferences = getPrefs(null)
            var pseudoId = preferences.readString(R.string.key_generated_device_id, "")

            if (pseudoId.isEmpty()) {
                pseudoId = "pseudo_id_${UUID.randomUUID()}"
                getPrefs(null).writeString(R.string.key_generated_device_id, pseudoId)
            }

            deviceId = pseudoId
        }

        // A missing Chrome package makes getPackageInfo throw, which is logged and leaves
        // chromeVersionOrNull null; cancellation is rethrown so the task still stops.
        try {
            // Only the part before the first dot is parsed; a missing or unparsable part yields 0,
            // and no context from weakRef yields null.
            chromeVersionOrNull = weakRef.get()?.packageManager?.let {
                it.getPackageInfo("com.android.chrome", 0).versionName?.substringBefore('.')?.parseIntOrNull() ?: 0
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            e.logAsError(Log.ERROR)
        }

        // Runs even when the lookup failed, so the callback has to cope with a null version.
        uiThread { it.onChromeVersionDetermined() }
    }

    // Registered last, so lifecycle callbacks arrive only after the counters are zeroed.
    application.registerActivityLifecycleCallbacks(SessionListener())
}

/**
 * Uses the global resources' layout direction, not a particular view's, and throws if setup has
 * not set resources.
 */
fun isRtl() = resourcesConfiguration.layoutDirection == View.LAYOUT_DIRECTION_RTL

val resourcesConfiguration: Configuration
    get() = resources!!.configuration

/**
 * Dialog-hosted fragments use their own resources' configuration; all others use the global one.
 */
val Fragment.configuration: Configuration
    get() = if (isShownInDialog) resources.configuration else resourcesConfiguration

val displayMetrics: DisplayMetrics
    get() = resources!!.displayMetrics

/** Screen size in dp, or in px if [useDensity] is `false`, optionally as it would be in the given [orientation]. */
fun Configuration.getScreenSizeDp(useDensity: Boolean = true, orientation: Int? = null): Point {
    // A null orientation keeps the current sides; landscape puts the longer side in width, and any
    // other value puts it in height. For example, 400x800 dp asked as landscape gives 800x400.
    val width = when (orientation) {
        null -> screenWidthDp
        Configuration.ORIENTATION_LANDSCAPE -> maxOf(screenWidthDp, screenHeightDp)
        else -> minOf(screenWidthDp, screenHeightDp)
    }
    val height = when (orientation) {
        null -> screenHeightDp
        Configuration.ORIENTATION_LANDSCAPE -> minOf(screenWidthDp, screenHeightDp)
        else -> maxOf(screenWidthDp, screenHeightDp)
    }

    // With useDensity the dp values are returned as they are; otherwise each side goes through
    // dpToPx, so 400 dp at density 2.75 gives 1100 px.
    return Point(
        if (useDensity) width else width.toFloat().dpToPx().toInt(),
        if (useDensity) height else height.toFloat().dpToPx().toInt()
    )
}

/** The [Activity] found by unwrapping this context's base contexts, if any. */
val Context.activity: Activity? get() {
    // An Application is a ContextWrapper but not an Activity, so its chain is walked down to its
    // base and the result is null.
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity)
            return context
        context = context.baseContext
    }
    return null
}

/**
 * Strips every '#' and surrounding whitespace, then accepts 3, 6 or 8 hex digits. Other lengths
 * give null without logging, while bad hex makes Color.parseColor throw, which is logged at
 * priority.
 */
fun String?.parseColorOrNull(priority: Int = Log.ERROR): Int? =
    if (!isNullOrEmpty()) {
        try {
            replace("#", "").trim().let {
                when (it.length) {
                    // The short form doubles each digit: "f80" becomes "#ff8800".
                    3 -> Color.parseColor("#${it[0]}${it[0]}${it[1]}${it[1]}${it[2]}${it[2]}")
                    6 -> Color.parseColor("#$it")
                    // The first two of eight digits are dropped, so any alpha is discarded:
                    // "80ff0000" parses as opaque red.
                    8 -> Color.parseColor("#${it.removeRange(0, 2)}")
                    else -> null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t.logAsError(priority)
            null
        }
    } else
        null

/**
 * Keyed by package, type and name so that the same name under different types does not collide;
 * the concurrent map lets background threads call it.
 */
private val resourceIdCache = ConcurrentHashMap<String, Int>()

fun String.getResourceId(type: String): Int {
    val cacheKey = "$packageName:$type:$this"

    // A 0 from getIdentifier, meaning not found, is cached too, so a missing name is not looked up
    // again.
    return resourceIdCache[cacheKey] ?: resources!!.getIdentifier(this, type, packageName).also { resourceIdCache[cacheKey] = it }
}

/**
 * Uses the context's resources and theme when a context is given, else the global resources with
 * no theme; the !! turns a null drawable into an exception.
 */
fun @receiver:DrawableRes Int.getDrawable(context: Context?): Drawable =
        ResourcesCompat.getDrawable(context?.resources ?: resources!!, this, context?.theme)!!

@ColorInt
fun @receiver:ColorRes Int.getColorRes(context: Context?): Int =
        if (this != 0) ResourcesCompat.getColor(context?.resources ?: resources!!, this, context?.theme)
        else 0

@ColorInt
fun View.getColorRes(@ColorRes id: Int): Int = id.getColorRes(context)

@ColorInt
fun Fragment.getColorRes(@ColorRes id: Int): Int = id.getColorRes(activity)

/**
 * Reads textResources, the localized set chosen in updateResources, rather than the global
 * resources.
 */
fun @receiver:StringRes Int.getString(): String = textResources!!.getString(this)

fun @receiver:StringRes Int.getString(vararg formatArgs: Any): String = textResources!!.getString(this, *formatArgs)

/**
 * quantity is passed both to pick the plural form and as the first format argument, so a %d in the
 * plural prints it and formatArgs follow from the second position.
 */
fun @receiver:PluralsRes Int.getQuantityString(quantity: Int, vararg formatArgs: Any): String =
        textResources!!.getQuantityString(this, quantity, quantity, *formatArgs)

val @receiver:IntegerRes Int.integerResource: Int
    get() = resources!!.getInteger(this)

val @receiver:BoolRes Int.booleanResource: Boolean
    get() = resources!!.getBoolean(this)

// COLORS ===========================

@get:ColorInt
val Context?.surfaceColor: Int
    get() = getThemeColor(R.attr.colorSurface, R.color.backgroundLight.getColorRes(this))

/**
 * A detached fragment has a null activity; the nullable receiver then returns the fallback color
 * read from the global resources.
 */
@get:ColorInt
val Fragment.surfaceColor: Int
    get() = activity.surfaceColor

@get:ColorInt
val View.surfaceColor: Int
    get() = context.surfaceColor

/**
 * Resolves windowBackground against the unwrapped Activity when there is one, while the fallback
 * still uses the original context.
 */
@get:ColorInt
val Context?.backgroundColor: Int
    get() = (this?.activity ?: this).getThemeColor(android.R.attr.windowBackground, R.color.background.getColorRes(this))

@get:ColorInt
val Context?.backgroundDarkColor: Int
    get() = getThemeColor(R.attr.colorBackgroundDark, R.color.backgroundDark.getColorRes(this))

/**
 * Falls back to the icon active color rather than to a color resource.
 */
@get:ColorInt
val Context?.textColorPrimary: Int
    get() = getThemeColor(android.R.attr.textColorPrimary, iconActiveColor)

@get:ColorInt
val Context?.accentColor: Int
    get() = getThemeColor(R.attr.colorAccent, R.color.accent.getColorRes(this))

@get:ColorInt
val Context?.accentForegroundColor: Int
    get() = getThemeColor(R.attr.colorAccentForeground, R.color.accentForeground.getColorRes(this))

@get:ColorInt
val Context?.primaryForegroundColor: Int
    get() = getThemeColor(R.attr.colorOnPrimary, R.color.primaryForeground.getColorRes(this))

/**
 * Resolves the attribute in the theme, then reads index 0 through obtainStyledAttributes, using
 * the resolved data as a style id. If reading a color fails, it tries a color state list's default
 * color and then defaultValue, logging each failure at VERBOSE. A null context, a null theme or an
 * unresolved attribute return defaultValue before any TypedArray is obtained.
 */
@ColorInt
fun Context?.getThemeColor(@AttrRes color: Int, @ColorInt defaultValue: Int): Int {
    if (this == null) return defaultValue

    val theme = theme ?: return defaultValue
    val themeResId = TypedValue().takeIf { theme.resolveAttribute(color, it, true) }?.data ?: return defaultValue
    val typedArray = theme.obtainStyledAttributes(themeResId, intArrayOf(color))
    val colorInt = try {
        typedArray.getColor(0, defaultValue)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.logAsError(Log.VERBOSE)

        try {
            typedArray.getColorStateList(0)?.defaultColor ?: defaultValue
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t.logAsError(Log.VERBOSE)
            defaultValue
        }
    }
    // Reached after both read attempts, failures included, because the catches return values; only
    // a CancellationException skips it.
    typedArray.recycle()
    return colorInt
}

/**
 * Same two-step lookup as getThemeColor; gives null when the theme does not resolve the attribute.
 */
val Context.selectableItemBackground: Drawable?
    get() {
        val value = TypedValue()

        return if (theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            val typedArray = theme.obtainStyledAttributes(value.data, intArrayOf(android.R.attr.selectableItemBackground))
            val drawable = typedArray.getDrawable(0)
            typedArray.recycle()
            drawable
        } else
            null
    }

/** Major version of the installed Chrome, 0 if it can't be parsed, or null if unknown. */
var chromeVersionOrNull: Int? = null
    private set

/**
 * -1 marks an unknown version, either before the background lookup finishes or after it failed,
 * and keeps it apart from 0, which means unparsable.
 */
val chromeVersion: Int
    get() = chromeVersionOrNull ?: -1

/**
 * Check whether the device is a Chromebook
 */
fun isChromebook(context: Context): Boolean {
    // Matches device names that start or end with the cheets segment, or the given system feature;
    // any exception is logged and treated as false.
    return try {
        ".+_cheets|cheets_.+".toRegex().matches(Build.DEVICE) || context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.logAsError(Log.ERROR)
        false
    }
}

/**
 * Null when no custom color is set. Because luminance grows as a color darkens, a value under 0.25
 * is a light color and gets black; white, with luminance 0, gives BLACK.
 */
@get:ColorInt
val Context?.contrastColor: Int?
    get() = customColorAdjusted?.let { if (it.luminance < 0.25) Color.BLACK else Color.WHITE }

/**
 * Custom accent adjusted to the background when Config has one, else the theme accent.
 */
@ColorInt
fun Context?.getAccentOrCustomColor(): Int {
    return customColorAdjusted ?: accentColor
}

@ColorInt
fun Fragment.getAccentOrCustomColor(): Int {
    return activity.getAccentOrCustomColor()
}

@ColorInt
fun View.getAccentOrCustomColor(): Int {
    return context.getAccentOrCustomColor()
}

/**
 * Pairs with getAccentOrCustomColor: the contrast of the custom color when one is set, else the
 * theme's accent foreground.
 */
@ColorInt
fun Context?.getAccentOrCustomForegroundColor(): Int {
    return contrastColor ?: accentForegroundColor
}

/** Calculates and caches an adjusted custom color specific per background color and returns that, or null if there's no custom color set */
@get:ColorInt
val Context?.customColorAdjusted: Int? get() {
    // The cache is keyed only by the resolved background color, so one adjusted value is kept per
    // background.
    var customColor = Config.customAccentColor ?: return null

    val background = backgroundColor
    Config.customColorAdjustedCache[background]?.let { return it }

    val backgroundLuminance = background.luminance

    // Adjusts only when the two luminances lie within 0.25 of each other. Black on a dark
    // background becomes white; any other color keeps its hue and saturation and gets a new HSV
    // value. A background luminance of 0.1 gives 1 − 0.35 = 0.65, and 0.8 gives 1 − 0.3 = 0.7.
    if (abs(customColor.luminance - backgroundLuminance) < 0.25) {
        if (customColor == Color.BLACK && this != null && isDarkBackground)
            customColor = Color.WHITE
        else {
            val hsv = FloatArray(3)
            Color.colorToHSV(customColor, hsv)
            hsv[2] = 1f - ((if (backgroundLuminance < 0.5) backgroundLuminance + 0.25 else backgroundLuminance - 0.5)).toFloat()
            customColor = Color.HSVToColor(hsv)
        }
    }

    // Stored even when unchanged, so the next call for this background returns at the cache check.
    Config.customColorAdjustedCache[background] = customColor
    return customColor
}

/** One minus the weighted brightness of this color: 0 for white, 1 for black. */
val @receiver:ColorInt Int.luminance: Double
    get() = 1 - (0.299 * Color.red(this)
            + 0.587 * Color.green(this)
            + 0.114 * Color.blue(this)) / 255

/**
 * True in night mode, or when the activity's window background fails isDarkColor; the -1 fallback
 * is white, which passes isDarkColor, so an unresolved background does not count.
 */
val Fragment.isDarkMode: Boolean
    get() = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES ||
            activity?.let { !it.getThemeColor(android.R.attr.windowBackground, -1).isDarkColor } == true

/** `true` for transparent or for colors whose [luminance] is at most 0.5. */
val @receiver:ColorInt Int.isDarkColor: Boolean get() = this == Color.TRANSPARENT || luminance <= 0.5

/** Returns true if night mode is on or the window background is not matched by [isDarkColor] */
val Context.isDarkBackground: Boolean get() = isDarkModeEnabled || !getThemeColor(android.R.attr.windowBackground, -1).isDarkColor

/**
 * Reads this context's own configuration, unlike resourcesConfiguration.
 */
val Context.isDarkModeEnabled: Boolean get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/** Whether the display's aspect ratio is shorter than 16:9. */
val Context.isTablet: Boolean
    get() {
        val width = resources.displayMetrics.widthPixels.toFloat()
        val height = resources.displayMetrics.heightPixels.toFloat()

        // A 1080x2400 screen has a ratio of about 2.22, which is not below 16:9 (about 1.78).
        return maxOf(width, height) / minOf(width, height) < 16f / 9f
    }

fun isAtLeastNougat() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

// DIMEN ============================

@Dimension
fun @receiver:DimenRes Int.getDimensionPixelSize() = resources!!.getDimensionPixelSize(this)

/**
 * Truncates toward zero: 5 px at density 2.75 is 1.8 and gives 1.
 */
@Dimension
fun Int.pxToDp(): Int = toFloat().let { if (it != 0f) it / displayMetrics.density else 0f }.toInt()

/**
 * Not rounded; callers truncate with toInt.
 */
@Dimension
fun Float.dpToPx(): Float = if (this != 0f) displayMetrics.density * this else 0f

// TEXT ==============================

fun Double.formatDecimal(): String {
    // Formats are built lazily, so they use the default locale in effect at first use or after a
    // reset.
    initNumberFormats()
    return numberFormat!!.format(this)
}

/** The same for a size in Float (format widths and heights); also in the function form. */
@JvmName("formatDecimalExt")
fun Float.formatDecimal(): String = toDouble().formatDecimal()

fun formatDecimal(value: Float): String = value.formatDecimal()

/**
 * String.format here follows the default locale, so the digits can differ between locales.
 */
fun formatInt(number: Int) = "%d".format(number)

/** [formatInt] on the receiver (callers write `count.formatInt()`). */
@JvmName("formatIntExt")
fun Int.formatInt() = formatInt(this)

fun formatLong(number: Long) = "%d".format(number)

/**
 * Calls initNumberFormats first so the symbols match numberFormat's locale.
 */
fun getDecimalFormatSymbols(): DecimalFormatSymbols {
    initNumberFormats()
    return decimalFormatSymbols!!
}

/**
 * Each format is rebuilt only while null, so setting numberFormat or decimalFormatSymbols to null
 * rebuilds the first, and clearing decimalFormat rebuilds the second. The cast expects the
 * locale's default NumberFormat to be a DecimalFormat. In an English locale, numberFormat prints
 * 1234.56789 as 1234.5679, with no grouping.
 */
fun initNumberFormats() {
    if (numberFormat == null || decimalFormatSymbols == null) {
        val format = NumberFormat.getInstance() as DecimalFormat
        numberFormat = format
        format.isDecimalSeparatorAlwaysShown = false
        format.isGroupingUsed = false
        format.maximumFractionDigits = 4
        decimalFormatSymbols = format.decimalFormatSymbols
    }

    if (decimalFormat == null) {
        val format = NumberFormat.getInstance() as DecimalFormat
        decimalFormat = format
        format.isDecimalSeparatorAlwaysShown = true
        format.isGroupingUsed = false
        format.maximumFractionDigits = 1
    }
}

/**
 * Masks off alpha and pads to six uppercase hex digits: 0x80FF8800 gives "#FF8800".
 */
fun colorHexFromInt(int: Int) = "#%06X".format(0xFFFFFF and int)

// EVENTS ===========================

private class WindowInsetPaddingListener(
    val padStart: Boolean,
    val startPadding: Int,
    val endPadding: Int,
    val bottomPadding: Int,
    val padBottomOnly: Boolean,
    val onApplyWindowInsetsListener: ((View, WindowInsetsCompat) -> WindowInsetsCompat)?,
) : OnApplyWindowInsetsListener {
    // Has three modes. Bottom-only adds the bottom inset to the saved bottom padding. padStart
    // sets top and bottom to the insets and adds the side insets to the saved start and end.
    // Otherwise only top and bottom are set to the insets, replacing their earlier padding. The
    // saved values come from install time, so repeated inset passes do not accumulate.
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        if (this.padBottomOnly)
            view.updatePadding(
                bottom = insets.systemWindowInsetBottom + this.bottomPadding
            )
        else if (this.padStart) {
            val start = if (isRtl()) insets.systemWindowInsetRight else insets.systemWindowInsetLeft
            val end = if (isRtl()) insets.systemWindowInsetLeft else insets.systemWindowInsetRight

            view.updatePaddingRelative(
                top = insets.systemWindowInsetTop,
                start = start + startPadding,
                end = end + endPadding,
                bottom = insets.systemWindowInsetBottom
            )
        } else {
            view.updatePadding(
                top = insets.systemWindowInsetTop,
                bottom = insets.systemWindowInsetBottom
            )
        }

        // Without a callback the insets get the view's default handling; with one, the callback's
        // result is returned instead.
        return if (this.onApplyWindowInsetsListener == null)
            ViewCompat.onApplyWindowInsets(view, insets)
        else
            onApplyWindowInsetsListener.invoke(view, insets)
    }
}

/**
 * Pad the view for any system windows.
 *
 * @param padStart `true` to also give the start and end padding, or `false` to give the
 * top/bottom padding only.
 * @param padBottomOnly `true` pads with respect to the navigation bar only.
 */
fun View.setWindowInsetPadding(padStart: Boolean = false, padBottomOnly: Boolean = true, onApplyWindowInsetsListener: ((view: View, insets: WindowInsetsCompat) -> WindowInsetsCompat)? = null) {
    // Captures left, right and bottom padding only for the modes that use them; they become the
    // base under the insets.
    ViewCompat.setOnApplyWindowInsetsListener(this, WindowInsetPaddingListener(padStart, if (padStart) paddingLeft else 0, if (padStart) paddingRight else 0, if (padBottomOnly) paddingBottom else 0, padBottomOnly, onApplyWindowInsetsListener))
}

private class SimpleWindowInsetPaddingListener(
    val padStart: Boolean,
    val startPadding: Int,
    val topPadding: Int,
    val endPadding: Int,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Only start and end change, using the saved side padding as the base; top and bottom keep
        // what they have.
        if (padStart) {
            val start = if (isRtl()) insets.systemWindowInsetRight else insets.systemWindowInsetLeft
            val end = if (isRtl()) insets.systemWindowInsetLeft else insets.systemWindowInsetRight

            view.updatePaddingRelative(
                start = start + startPadding,
                end = end + endPadding,
            )
        }

        return ViewCompat.onApplyWindowInsets(view, insets)
    }
}

/** Pads the view's start and end by the side system-window insets when [padStart] (the default: lists and empty views). */
fun View.setWindowInsetPaddingSimple(padStart: Boolean = true) {
    ViewCompat.setOnApplyWindowInsetsListener(this, SimpleWindowInsetPaddingListener(padStart, if (padStart) paddingLeft else 0, paddingTop, if (padStart) paddingRight else 0))
}

/**
 * Pads the view for the system windows: its start and end by the side insets when [sides]; its top
 * by the top inset plus [top] dp when [top] is given, its bottom by the bottom inset plus [bottom] dp
 * when [bottom] is given (e.g. the top and bottom halves of a screen). The padding the view had is kept under the insets.
 */
fun View.setWindowInsetPadding(top: Int? = null, bottom: Int? = null, sides: Boolean) {
    // Saved once here, so every inset pass adds to the original padding rather than to the last
    // pass. With top = 8 at density 2, a 60 px top bar and 10 px original padding, the top becomes
    // 10 + 60 + 16 = 86 px.
    val startPadding = paddingStart
    val endPadding = paddingEnd
    val topPadding = paddingTop
    val bottomPadding = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val rtl = isRtl()
        view.updatePaddingRelative(
            start = startPadding + if (sides) (if (rtl) bars.right else bars.left) else 0,
            end = endPadding + if (sides) (if (rtl) bars.left else bars.right) else 0,
            top = topPadding + if (top != null) bars.top + top.toFloat().dpToPx().toInt() else 0,
            bottom = bottomPadding + if (bottom != null) bars.bottom + bottom.toFloat().dpToPx().toInt() else 0
        )
        // Returned unconsumed so that children still receive the insets.
        insets
    }
}

/** [setWindowInsetPaddingSimple], also padding the top and bottom by the system bars when [vertical]. */
fun View.setWindowInsetPaddingSimple(padStart: Boolean = true, vertical: Boolean) {
    // With vertical, top = 0 and bottom = 0 add only the bar insets, with no extra dp.
    if (!vertical) return setWindowInsetPaddingSimple(padStart)
    setWindowInsetPadding(sides = padStart, top = 0, bottom = 0)
}

fun View.setWindowInsetsListener(listener: (View, WindowInsetsCompat) -> WindowInsetsCompat) {
    // Sets the view's single inset listener, replacing one set by the padding helpers above.
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets -> listener(view, insets) }
}

@get:Dimension
val toolbarElevation: Float
    get() {
        // 0 also marks not loaded, so a dimension of 0 is read again on every access.
        if (cachedToolbarElevation == 0f) {
            cachedToolbarElevation = resources!!.getDimension(R.dimen.toolbar_elevation)
        }
        return cachedToolbarElevation
    }

@get:Dimension
val WindowInsetsCompat.startInset: Int
    get() = if (isRtl()) systemWindowInsetRight else systemWindowInsetLeft

/**
 * Takes the given view's window token, else that of the focused view in this context's activity.
 * It returns true once hiding is scheduled on the UI dispatcher, in the given scope or the
 * context's coroutineScope, not once it has finished.
 */
fun Context.hideKeyboard(view: View? = null, scope: CoroutineScope? = null): Boolean {
    val token = view?.windowToken ?: activity?.window?.currentFocus?.windowToken

    if (token != null) {
        (scope ?: coroutineScope).launch(uiDispatcher) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(token, 0)
        }
        return true
    }

    return false
}

fun View.hideKeyboard(fragment: Fragment?): Boolean {
    // The fragment's activity wins over the view's context, and the fragment's lifecycleScope
    // cancels the pending hide if the fragment is destroyed first.
    val context = fragment?.activity ?: context
    return context != null && context.hideKeyboard(this, fragment?.lifecycleScope)
}

fun Fragment.hideKeyboard(view: View? = null): Boolean {
    return activity?.hideKeyboard(view, lifecycleScope) == true
}

/**
 * Tries three places in order, each taken only if it exists or can be created: the public
 * directory for type, a type folder under the storage root, then the app's external files
 * directory. If none works, the type path under the storage root is returned unchecked.
 */
fun getExternalPublicDirectory(context: Context, type: String?): File {
    val publicDirectory = try {
        Environment.getExternalStoragePublicDirectory(type)?.takeIf { it.mkdirs() || it.isDirectory }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.logAsError(Log.ERROR)
        null
    }
    if (publicDirectory != null) return publicDirectory

    val storageDirectory = try {
        File(Environment.getExternalStorageDirectory(), type).takeIf { it.mkdirs() || it.isDirectory }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.logAsError(Log.ERROR)
        null
    }
    if (storageDirectory != null) return storageDirectory

    val filesDirectory = try {
        // The mkdirs result is ignored, so the app directory is returned even when creation fails.
        context.getExternalFilesDir(type)?.apply { mkdirs() }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.logAsError(Log.ERROR)
        null
    }

    return filesDirectory ?: File(Environment.getExternalStorageDirectory(), type)
}

/**
 * Updates the globals first, so observers notified afterwards read the new resources.
 */
fun refreshResources(context: Context) {
    updateResources(context)
    ResourcesObserver.onResourcesUpdated(context)
}

fun updateResources(context: Context) {
    // Replaces the global resources only when the context brings a different, non-null set.
    if (resources != context.resources && context.resources != null) {
        // Applies only to the application context, only when a night mode other than follow-system
        // is set, and only if there are previous resources to copy from.
        if (context == context.applicationContext && resources != null &&
            AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            // Carries the current ui mode over to the application context's resources
            context.resources.configuration.uiMode = resources!!.configuration.uiMode
        }

        resources = context.resources
    }

    // For the application context, text resources go through Config.localeProvider when one is
    // set; any other context uses its own resources directly.
    val localizedResources = if (context == context.applicationContext) {
        val localContext = Config.localeProvider?.attachLocale(context) ?: context

        localContext.resources
    } else
        context.resources

    if (textResources != localizedResources)
        textResources = localizedResources
}
