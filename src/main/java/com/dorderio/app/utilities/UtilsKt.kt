/*
 * Shared app-wide helpers: an instrumented HTTP client, unit and SVG parsing helpers, and routines
 * that switch global state for the chosen server environment and locale. The environment and
 * locale functions write into static holders such as ServerConfig, DatedItem, ScheduledPost and
 * Sentry's scope, so whatever reads those holders sees the new values afterwards. Other helpers
 * pick a TTF file and load it off the main thread, resize bitmaps, and open the design editor with
 * JavaScript to run. The business category loader fills Cache.businessCategories once, unpacking
 * bundled data first if the stored JSON file is missing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.util.Xml
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DatedItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.TimeFormatting
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.GSON
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.numberFormat
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.parseDouble
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import org.jetbrains.anko.internals.AnkoInternals
import io.sentry.Sentry
import io.sentry.okhttp.SentryOkHttpEventListener
import io.sentry.okhttp.SentryOkHttpInterceptor
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.round
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

//region Network


var httpClient = OkHttpClient.Builder()
    .connectionPool(ConnectionPool(5, 20L, TimeUnit.SECONDS))
    .addInterceptor(SentryOkHttpInterceptor())
    .eventListener(
        SentryOkHttpEventListener(
            object : EventListener() {
                // The Sentry listener wraps this delegate, so responses served from the OkHttp
                // cache are still logged alongside Sentry's own call tracking.
                override fun cacheHit(call: Call, response: Response) {
                    Logger2.debug("Grabbed from cache with code ${response.code}: ${call.request().url}")
                }
            }
        )
    )
    .build()

//endregion

val limitedDispatcher: CoroutineDispatcher = ioDispatcher.limitedParallelism(1)

/**
 * Converts a size string to pixels at a fixed 96 ppi, reading the last two characters as the unit;
 * a value of 12 with suffix pt gives 12 / 72 * 96 = 16.
 */
fun String.parseSizeToPx(): Float? {
    val value = parseDouble()

    // Returns null when the string has no parseable number.
    return if (value == null) {
        null
    } else {
        // Strings of two characters or fewer count as pixels; a suffix that is not a known unit
        // also falls through to the raw value in toPixels.
        val unit =
            if (length > 2)
                takeLast(2)
            else
                "px"

        toPixels(unit, value.toFloat(), 96f)
    }
}

/**
 * Matches zero-width split points: between a capital run and a capitalised word ("HTMLParser" to
 * HTML|Parser), before a capital after a non-capital ("camelCase" to camel|Case), and between a
 * letter and a non-letter ("size12" to size|12).
 */
val camelCaseRegex = "%s|%s|%s".format(
                "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])",
                "(?<=[A-Za-z])(?=[^A-Za-z])"
        ).toRegex()


/**
 * One parser instance, created on first access and then reused by every caller.
 */
val xmlPullParser: XmlPullParser by lazy { Xml.newPullParser() }

//region Conversion

fun toPixels(unit: String, value: Float, ppi: Float): Float {
    // Every unit is reduced recursively to inches before multiplying by ppi; for example 25.4 mm
    // becomes 2.54 cm, then 1 in, then 96 px at 96 ppi, and any other unit returns the value
    // unchanged.
    return when (unit) {
        "pt" -> toPixels("in", value / 72f, ppi)
        "pc" -> toPixels("in", value / 6f, ppi)
        "cm" -> toPixels("in", value / 2.54f, ppi)
        "mm" -> toPixels("cm", value / 10f, ppi)
        "in" -> value * ppi // ppi is the pixel density
        else -> value
    }
}

fun fromPixels(unit: String, value: Float, ppi: Float): Float {
    // Inverse of toPixels, reducing through inches the same way; 96 px at 96 ppi gives 72 pt, or
    // 1000 mils since mils is inches times 1000.
    return when (unit) {
        "pt" -> fromPixels("in", value * 72f, ppi)
        "pc" -> fromPixels("in", value * 6f, ppi)
        "cm" -> fromPixels("in", value * 2.54f, ppi)
        "mm" -> fromPixels("cm", value * 10f, ppi)
        "in" -> value / ppi
        "mils" -> 1000 * fromPixels("in", value, ppi)
        else -> value
    }
}

//endregion

val svgTagPattern: Pattern = Pattern.compile("<svg[^>]+>", Pattern.CASE_INSENSITIVE)
/**
 * These attribute patterns need a leading space, so names that merely end in the attribute name do
 * not match; group 1 is the value and group 2 the closing quote.
 */
val widthAttributePattern: Pattern = Pattern.compile(" width=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val heightAttributePattern: Pattern = Pattern.compile(" height=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val xAttributePattern: Pattern = Pattern.compile(" x=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val yAttributePattern: Pattern = Pattern.compile(" y=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val viewBoxAttributePattern: Pattern = Pattern.compile(" viewBox=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val classAttributePattern: Pattern = Pattern.compile(" class=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val transformAttributePattern: Pattern =
    Pattern.compile(" transform=['\"]([^'\"]+)(['\"])", Pattern.CASE_INSENSITIVE)
val backgroundColorIdPattern: Pattern =
    Pattern.compile(" id=['\"](svg_background_color)(['\"])", Pattern.CASE_INSENSITIVE)
val xlinkHrefPattern: Pattern = Pattern.compile("(xlink:href=)(['\"])", Pattern.CASE_INSENSITIVE)
/**
 * Matches a whole element whose class value contains -flip-h or -flip-v, ending either self-closed
 * or with an immediate closing tag after optional whitespace.
 */
val flipClassElementPattern: Pattern = Pattern.compile(
    "<[^>]+class=['\"]([^'\"]*-flip-[hv][^'\"]*)(['\"])[^>]*?( ?/ ?>| ?>\\s*< ?/[^>]+>)",
    Pattern.CASE_INSENSITIVE
)
/**
 * Unlike the patterns above, this one has no groups, so only the whole match is usable.
 */
val clipPathAttributePattern: Pattern = Pattern.compile(" clip-path=['\"][^'\"]+['\"]", Pattern.CASE_INSENSITIVE)

fun ToolbarActivity.handleTtf(
    data: Intent?,
    extras: Bundle?
) {
    // A null result means nothing was picked, so no progress dialog is shown.
    if (data == null) return

    showProgressDialog(R.string.loading)

    fileFrom(
        data,
        onError = {
            if (this@handleTtf.dismissProgressDialog())
                showToastRes(this@handleTtf, R.string.the_selected_file_seems_to_be_missing)
        }
    ) { file, _ ->
        val extension = file?.extension?.toLowerCaseUS()

        // OTF files and other known non-TTF formats are rejected
        if (extension == "otf" || file != null && SupportedFormat.byExtension[extension] != null) {
            // The toast appears only when dismissProgressDialog returns true, both here and in the
            // other branches.
            if (dismissProgressDialog())
                showToastRes(this, R.string.please_select_a_ttf_file)
        } else if (file != null) {
            // The typeface is loaded on the IO dispatcher, tied to this activity's lifecycle
            // scope.
            launchSafely(this, lifecycleScope, ioDispatcher) {
                loadTypeface(file, extension.orEmpty(), extras)
            }
        } else {
            if (dismissProgressDialog())
                showToastRes(this, R.string.the_selected_file_seems_to_be_missing)
        }
    }
}

/**
 * Sets the server flags from the override URL, tags Sentry with an environment name, and switches
 * ServerConfig.serverUrl; an empty override leaves the flags as they are and only removes the tag.
 */
fun Context.setEnvironmentOverride(
    envOverride: String,
    showToast: Boolean
) {
    if (envOverride.isNotEmpty()) {
        ServerConfig.IS_LIVE_SERVER = envOverride == "https://app.example/"
        ServerConfig.IS_BUILD_SERVER = envOverride == "https://build.app.example/"
        // True for any non-empty URL that is none of the five known ones.
        ServerConfig.IS_OVERRIDDEN_ENV = !ServerConfig.IS_LIVE_SERVER &&
                !ServerConfig.IS_BUILD_SERVER &&
                envOverride != "https://qa.app.example/" &&
                envOverride != "https://qc.app.example/" &&
                envOverride != "https://dev.app.example/"
        // An unlisted URL containing the hyphenated suffix sets both this and IS_OVERRIDDEN_ENV;
        // the name and fallback below then use the URL itself, since the override branch is
        // checked first.
        ServerConfig.IS_QA_ENVIRONMENT = envOverride == "https://qa.app.example/" ||
                !ServerConfig.IS_LIVE_SERVER &&
                !ServerConfig.IS_BUILD_SERVER &&
                envOverride.contains("-app.example")
        ServerConfig.IS_QC_ENVIRONMENT = envOverride == "https://qc.app.example/"

        val envName =
            if (ServerConfig.IS_LIVE_SERVER)
                "live"
            else if (ServerConfig.IS_BUILD_SERVER)
                "build"
            else if (ServerConfig.IS_OVERRIDDEN_ENV)
                envOverride
            else if (ServerConfig.IS_QA_ENVIRONMENT)
                "qa"
            else if (ServerConfig.IS_QC_ENVIRONMENT)
                "qc"
            else
                "dev"

        Sentry.configureScope { it.setTag("environment", envName) }

        if (showToast)
            showToastMessage(this, "Environment overridden to $envName")
    } else {
        Sentry.configureScope { it.removeTag("environment") }
    }

    // Also runs for an empty override, rebuilding the URL from the flags already in place.
    val fallback =
        when {
            ServerConfig.IS_LIVE_SERVER -> "https://app.example/"
            ServerConfig.IS_BUILD_SERVER -> "https://build.app.example/"
            ServerConfig.IS_OVERRIDDEN_ENV && envOverride.isNotEmpty() -> envOverride
            ServerConfig.IS_QA_ENVIRONMENT -> "https://qa.app.example/"
            ServerConfig.IS_QC_ENVIRONMENT -> "https://qc.app.example/"
            else -> "https://dev.app.example/"
        }

    // Connections are reset only when the URL actually changes, so repeating a call with the same
    // environment costs nothing.
    if (fallback != ServerConfig.serverUrl) {
        ServerConfig.serverUrl = fallback

        FirestarterK.closeIdleConnections()

        PendingDesignWsPinger.resetSocketBuilder()
    }
}

//region Bitmap

fun resizeBitmap(bitmap: Bitmap, w: Int, h: Int): Bitmap {
    // The original size is read before any scaling; a 200 x 100 bitmap resized to 100 x 100 gives
    // sx 0.5 and sy 1.
    var w0 = bitmap.width
    var h0 = bitmap.height

    return if (w == w0 && h == h0) {
        bitmap
    } else {
        try {
            val sx = w / w0.toFloat()
            val sy = h / h0.toFloat()

            val matrix = Matrix().apply { postScale(sx, sy) }

            Logger2.verbose("resized to: $sx, $sy")
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w0, h0, matrix, false)

            // createBitmap may return the same object, so the source is recycled only when a new
            // bitmap came back; callers must stop using the source once a different bitmap is
            // returned.
            if (scaledBitmap != bitmap)
                bitmap.recycle()

            scaledBitmap
        } catch (e: OutOfMemoryError) {
            Logger2.error(Exception("Failed to resize ${bitmap.width} x ${bitmap.height} bitmap to $w x $h", e))
            bitmap
        }
    }
}
//endregion

fun Locale.applyToSdk(): Locale? {
    return try {
        // Hook up correct locale and formats
        val current = Locale.getDefault()

        // Returns null when the language and country already match the default, so nothing is
        // reset.
        if (language == current.language && country == current.country) {
            null
        } else {
            // Must come before the DateFormat calls below, which read the default locale.
            Locale.setDefault(this)

            Sentry.configureScope {
                it.setTag("language", language)
            }

            // The cached number formatters are cleared so that none keeps the old locale's
            // separators.
            numberFormat = null
            decimalFormatSymbols = null

            DatedItem.dateFormat = DateFormat.getDateInstance()
            DatedItem.timeFormat = DateFormat.getTimeInstance()

            ScheduledPost.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            ScheduledPost.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            ScheduledPost.amPmFormat = SimpleDateFormat("a", this)

            TimeFormatting.timeFormat = TimeFormatting.convert(DateFormat.getTimeInstance(DateFormat.MEDIUM))

            OneSignal.setLanguage(language)

            this
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger2.logThrowable(5, e)
        null
    }
}

/**
 * Rounds hue to whole degrees and scales saturation and value from 0..1 to percentages; the input
 * needs at least three entries, and {210.4, 0.456, 1.0} gives {210, 46, 100}.
 */
fun hsvToIntArray(hsv: FloatArray): IntArray {
    val result = IntArray(hsv.size)
    val hue = round(hsv[0].toDouble()).toInt()
    val saturation = round(hsv[1] * 100.0).toInt()
    val value = round(hsv[2] * 100.0).toInt()

    result[0] = hue
    result[1] = saturation
    result[2] = value
    return result
}

/**
 * _open is a 1-based page number, so pages[_open - 1] is the design that gets copied.
 */
fun Activity.openDesignCopyWithSize(project: Project, _open: Int, mediaWidth: Float, mediaHeight: Float, sizeUnit: String, formatId: Long) {
    val javascriptDesignCopyCommand =
        "AppBridge.project.call('design', 'copy', {'design_id': ${project.pages[_open - 1].id}} )"
    val javascriptSetSizeCommand = "AppBridge.design.set('template', { 'size': {'format_id': ${formatId}, 'width': $mediaWidth, 'height': $mediaHeight, 'unit': '${sizeUnit}'} })"
    // SINGLE_TOP and REORDER_TO_FRONT reuse an existing editor instance instead of stacking a new
    // one.
    startActivityForResult(
        AnkoInternals.createIntent(
            this,
            DesignEditorActivity::class.java,
            arrayOf<Pair<String, Any?>>(
                "argProject" to project.cacheKey,
                "argEditorCurrentPage" to _open,
                "argOnEditorLoadedJsStringToRun" to javascriptDesignCopyCommand,
                "argOnPageChangedJsStringToRun" to javascriptSetSizeCommand
            )
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        9100
    )
}

fun loadBusinessCategoriesIfNeeded(activity: FragmentActivity) {
    // Loads only once; a non-empty cache skips all file work.
    if (!Cache.businessCategories.isEmpty()) return

    var error: IOException? = null
    var stream: FileInputStream? = try {
        activity.openFileInput("business_categories.json")
    } catch (e: IOException) {
        Logger2.logThrowable(3, e)
        error = e
        null
    }

    if (error != null) {
        // Unpack the bundled categories and try again
        try {
            // The && chain short-circuits, so extraction stops at the first variant that succeeds:
            // with country, then the default, then English.
            if (!activity.extractBusinessCategories(includeCountry = true) &&
                !activity.extractBusinessCategories() &&
                !activity.extractBusinessCategories("en")
            ) {
                throw IOException("Could not find categories_en.json in business_categories.zip")
            }
            // The file is reopened only after an extraction succeeded; if this open fails too,
            // stream stays null and nothing is added.
            stream = activity.openFileInput("business_categories.json")
        } catch (e: IOException) {
            Logger2.logThrowable(6, e)
            getActivity(activity)?.contactSupport(exception = e)
        }
    }

    if (stream != null) {
        try {
            val list = Cache.businessCategories
            stream.use {
                // The parsed list is appended, not assigned, so the early return above is what
                // keeps entries from being duplicated.
                list.addAll(
                    GSON.fromJson<List<BusinessCategory>>(
                        InputStreamReader(it),
                        object : TypeToken<List<BusinessCategory>>() {}.type
                    )
                )
            }
            list.addToCache()
        } catch (e: CancellationException) {
            // Cancellation propagates; parse or read failures are logged and leave the cache as it
            // was before the parse.
            throw e
        } catch (e: Throwable) {
            Logger2.logThrowable(6, e)
        }
    }
}
