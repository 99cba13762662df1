/*
 * Helpers for views, event-bus registration, YouTube links and JSON arrays, plus cleanup of shared
 * state: pagination-state keys and cached search ads in Cache, and per-PDF entries in preferences.
 * Most functions stand alone. clearPdfData reads and edits preferences while holding a lock on
 * them, collects every removal in one editor and applies it once at the end.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.dorderio.app.model.Ad
import com.dorderio.app.model.Cache
import com.dorderio.core.base.editor
import com.dorderio.core.base.get
import com.dorderio.core.base.getListJson
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getString
import com.dorderio.core.base.putListJson
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.xmlpull.v1.XmlPullParser

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Built on the first read of xmlParser; every later read returns this same instance.
 */
private val sharedXmlParser: Lazy<XmlPullParser> = lazy { Xml.newPullParser() }

fun Any.registerWithEventBus() {
    // The isRegistered check makes repeated calls harmless for an object that is already
    // subscribed.
    if (!EventBus.getDefault().isRegistered(this))
        try {
            EventBus.getDefault().register(this)
        } catch (t: Throwable) {
            // Cancellation is rethrown before anything else, so a cancelled coroutine is never
            // treated as a bus error.
            if (t is CancellationException) throw t
            // An EventBusException is only logged, so a subscriber that the bus rejects does not
            // crash the caller; any other throwable propagates.
            when (t) {
                is EventBusException -> logDebug(t)
                else -> throw t
            }
        }
}

/**
 * Matches pagination-state keys that begin with "PDF".
 */
private val clearPdfProjectsCacheFilter: (String) -> Boolean = { it.startsWith("PDF") }

suspend fun clearPdfProjectsCacheAndRefreshCredit() {
    withContext(defaultDispatcher) {
        // removeAll on the keys view removes the matching entries from the map itself.
        Cache.paginationStates.keys.removeAll(clearPdfProjectsCacheFilter)
        // The credit fetch is a child of the withContext scope, so this suspend function returns
        // only after that child has finished.
        launch { withContext(mainDispatcher) { fetchCredit(null, null) } }
    }
}

private val cleanOurAdsFilter1: (Ad) -> Boolean = { it.isOwn }
private val cleanOurAdsFilter2: (Ad) -> Boolean = { it.isBusiness }
/**
 * Covers every ad that cleanOurAdsFilter4 covers, plus subscription ads.
 */
private val cleanOurAdsFilter3: (Ad) -> Boolean = { it.isSubscription || (it.isPlus && !isSubscriptionActive) }
private val cleanOurAdsFilter4: (Ad) -> Boolean = { (it.isPlus && !isSubscriptionActive) }

fun cleanOurAds() {
    Cache.cachedSearches?.let { cachedSearches ->
        cachedSearches.removeAll(cleanOurAdsFilter1)

        // Business ads are dropped only in this flavor, and only when the micro-app flavor is
        // absent.
        if (isDorderioFlavor && !hasMicroAppFlavor)
            cachedSearches.removeAll(cleanOurAdsFilter2)

        // The role check comes first, so users with that role never receive the promo ad inserted
        // below.
        if (hasCompaniesOrBusinessRole)
            cachedSearches.removeAll(cleanOurAdsFilter3)
        else if (isSubscriptionActive)
            cachedSearches.removeAll(cleanOurAdsFilter4)
        else {
            // Reached only when the user has no company or business role and no active
            // subscription; the promo goes in at index 0 so it comes first.
            cachedSearches.add(0, Ad().apply {
                setDefaults()

                // With 7 trial days the label is the plural string for 7; with 0 or fewer it falls
                // back to the upgrade text.
                buttonText = getAnnualFreeTrialDays(false).let { days ->
                    if (days > 0)
                        getQuantityString(R.plurals.p_try_pro_plus_for_d_days, days)
                    else
                        getString(R.string.upgrade_now)
                }

                // The first matching flavor wins; when no flavor matches, the description is
                // empty.
                description = when {
                    hasMicroAppFlavor || isVideoFlavor || isBackgroundRemoverFlavor -> getString(R.string.ready_to_take_your_s_to_the_next_level_q,
                            getString(R.string.app_creation_name))
                    isDorderioFlavor -> getString(R.string.ready_to_create_beautiful_graphics_10x_faster_q)
                    isPdfFlavor -> getString(
                            if (canImportFreePdf)
                                R.string.import_edit_and_download_as_many_pdfs_as_you_like
                            else
                                R.string.ready_to_import_and_edit_unlimited_pdfs_q
                    )
                    else -> ""
                }
            })
        }
    }
}

val xmlParser: XmlPullParser get() = sharedXmlParser.value

fun Activity.requestFocusOnEditText(editText: EditText) {
    // Focus is requested at once, while showing the keyboard is launched as a coroutine on the
    // activity's lifecycle scope.
    editText.requestFocus()
    getLifecycleScope().launch(mainDispatcher) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun String.removeSuffix(suffix: String?): String =
    if (suffix.isNullOrEmpty() || ".business." in this) this else replace(".$suffix", "")

fun JSONArray.groupContentByType(): LinkedHashMap<String, ArrayList<String>> {
    val m = linkedMapOf<String, ArrayList<String>>()

    // optJSONObject gives null for non-object elements, so mapNotNull skips them. Elements missing
    // "type" or "content" are skipped as well.
    for (e in (0 until length()).mapNotNull { optJSONObject(it) }) {
        if (e.has("type") && e.has("content")) {
            val type = e.getString("type")
            if (!m.containsKey(type))
                m[type] = arrayListOf()

            // Types keep the order of their first appearance: [{a,x},{b,y},{a,z}] gives {a:[x,z],
            // b:[y]}.
            m[type]!!.add(e.getString("content"))
        }
    }

    return m
}

val String.youTubeVideoId: String?
    get() {
        val matcher: Matcher = Pattern.compile(
                "^(?:https?://)?(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*",
                Pattern.CASE_INSENSITIVE).matcher(this)

        return if (matcher.find()) {
            matcher.group(1)?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

fun JSONArray.toStringList(): ArrayList<String> {
    return ArrayList<String>().apply {
        for (i in 0 until length()) {
            // Null entries are skipped, so the result can be shorter than the array.
            optStringNull(i)?.let(::add)
        }
    }
}

fun clearPdfData(uri: String) {
    // For web URLs this is replaced with the stored local file path. For other URIs the uri itself
    // is the path.
    var path = uri
    val preferences = prefs

    // Holding the lock keeps two clears from interleaving the read-modify-write of the URL list.
    synchronized(preferences) {
        val editor = preferences.editor()

        val urls = preferences.getListJson("prefsKeyPdfUrls", object : TypeToken<List<String>>() {})
        // The list is written back only if the uri was actually in it.
        if (urls.remove(uri))
            editor.putListJson("prefsKeyPdfUrls", urls, object : TypeToken<List<String>>() {})

        if (uri.isWebUrl) {
            editor.remove("prefsKeyPdfFlattenedForUrl_$uri")
                  .remove("prefsKeyPdfStrippedForUrl_$uri")
                  .remove("prefsKeyPdfSwappedFontsForUrl_$uri")
                  .remove("prefsKeyPdfRealFontsForUrl_$uri")
                  .remove("prefsKeyPdfLinkedFontsForUrl_$uri")
                  .remove("prefsKeyPdfReadyForSubmissionForUrl_$uri")
                  .remove("prefsKeyPdfNotEmbeddedFontsForUrl_$uri")
                  .remove("prefsKeyPdfMissingFontsForUrl_$uri")
                  .remove("prefsKeyPdfPresentFontsForUrl_$uri")
                  .remove("prefsKeyPdfEquivalentFontsForUrl_$uri")
                  .remove("prefsKeyPdfUnsafeFontsForUrl_$uri")
                  .remove("prefsKeyPdfFontReplaceMapForUrl_$uri")
                  .remove("prefsKeyPdfProject_$uri")
                  .remove("prefsKeyLastReuploadForUrl_$uri")

            // Each export format has two keys, built as "..._<uri>_<endpointPath>".
            ExportFormat.values().forEach { exportFormat ->
                val endpoint = exportFormat.endpointPath
                editor.remove("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(uri, endpoint))
                editor.remove("prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(uri, endpoint))
            }

            // Read before editor.apply, so it still returns the stored value.
            path = preferences["prefsKeyPdfFilePathForUrl_$uri"]
        }

        // These entries are keyed by the path, so for web URLs they use the file path looked up
        // above.
        editor.remove("prefsKeyPdfConversionForPath_$path")
              .remove("prefsKeyPdfPasswordForPath_$path")
              .remove("prefsKeyPdfFolderIdForPath_$path")
              .remove("prefsKeyPdfFormatForPath_$path")
              .remove("prefsKeyPdfBleedForPath_$path")
              .remove("prefsKeyPdfSlugForPath_$path")
              .remove("prefsKeyUrlForPath_$path")

        // The local file is removed in the background
        uri.launchWithDispatcher(null, ioDispatcher) {
            File(path).deleteIfInTempFolder(null)
        }

        // All removals collected since the editor was created are applied together.
        editor.apply()
    }
}
