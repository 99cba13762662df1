/*
 * Helpers for signing in and for small media tasks. The core routine turns a login response into
 * stored state: it moves selected data from the guest preferences (id "") into the signed-in
 * user's preferences. It then writes identity and token fields to the default preferences,
 * switches and reloads the current user, and derives the subscription expiry, saved searches and
 * locale. The other helpers route a credit shortfall to the upgrade, limited-offer or credit-pack
 * screen, rewrite plain-http image URLs, fit a size into bounds, copy typed preference values and
 * run a file download on a background dispatcher.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveProgress
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.Size
import com.dorderio.core.base.UserPrefs
import com.dorderio.core.base.defaultPrefsEditor
import com.dorderio.core.base.editor
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getList
import com.dorderio.core.base.getString
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putList
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.resetShowcase
import com.dorderio.core.util.runOn
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.textInputDialog
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.util.HashSet
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.withContext

/**
 * Set during login to the package-level country code as it stood after caches were cleared but
 * before this login's own country code is applied.
 */
@JvmField
var lastEnvironmentOverride: String? = null



/**
 * Picks one screen for a credit shortfall. With credits disabled it opens the upgrade screen.
 * Otherwise, outside the company flow, it tries the limited offer first and opens
 * CreditPacksActivity only when that offer can't be shown or isn't shown. In the company flow
 * nothing opens.
 */
fun showCreditsPromptOrUpsell(
    activity: Activity?,
    requiredCredits: Int,
    reason: String
) {
    // The offer is loaded even when activity is null, before the early return below.
    val offer = LimitedOffer.loadRepeatOffer()

    if (activity == null) return

    if (!isCreditsEnabled())
        activity.startUpgradeActivity(reason)
    else if (!isInCompanyFlow() && (!canShowLimitedOffer() || !showLimitedOffer(activity, offer, reason, productId = "credits")))
        activity.startActivity<CreditPacksActivity>("argReason" to reason, "argRequiredCredit" to requiredCredits)
}

fun fixInsecureImageUrl(url: String): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !url.startsWith("http://"))
        return url

    val domain = url.substringAfter("http://", "").substringBefore('/', "")
    val urlWithoutScheme = url.substringAfter("http://", "")
    val domainMinusSuffix = urlWithoutScheme.substringAfter('/', urlWithoutScheme).substringBefore('/', "")

    // The first lookup is keyed by the first path segment. The second is keyed by the first host
    // label ("a" in the example), and is used only when the first misses.
    val formatWithSchemeFromDomain = Flavour.secureUrlFormats[domainMinusSuffix]
    val formatWithSchemeFromSuffix = Flavour.secureUrlFormats[domain.substringBefore('.', domain)]

    return when {
        // Formats the host into the pattern and appends what follows "/bucket/", so "img.png" in
        // the example.
        formatWithSchemeFromDomain != null -> {
            val prefix = formatWithSchemeFromDomain.format(domain)
            val removed = "/$domainMinusSuffix"
            prefix + url.substringAfter("$removed/")
        }
        formatWithSchemeFromSuffix != null -> {
            // Everything from the last '/' of the formatted pattern onward is dropped, then the
            // full path after the host ("bucket/img.png") is appended.
            val prefix = formatWithSchemeFromSuffix.format(domain).substringBeforeLast('/', "")
            val withoutScheme = url.replace("http://", "")
            prefix + withoutScheme.substringAfter('/', withoutScheme)
        }
        else -> url.replaceFirst("http://", "https://")
    }
}

/**
 * Each call runs in a fixed order. Guest data is migrated first, then identity fields are written
 * to the default preferences, then UserPrefs switches to userId and reloads. Later steps read
 * userPreferences, so they act on the new user. getString on a missing required field ("user_id",
 * "email", "nickname", "profile_picture") throws and stops the remaining steps.
 */
fun Context.processLoginInfo(
    joResponse: JSONObject,
    password: String? = null,
    fullFetch: Boolean,
    clearPreviousUserData: Boolean,
    languageCode: String? = null,
    countryCode: String? = null,
) {
    if (password != null)
        savePassword(password)

    val validated = joResponse.optBoolean("validated")
    val userId = joResponse.getString("user_id")

    // Set on a fresh sign-in. It drops pending requests and caches, and keeps templates unless in
    // the company flow.
    if (clearPreviousUserData) {
        Cache.setPendingRequests(null)
        Cache.clearCaches(keepTemplates = !isInCompanyFlow())
    }

    lastEnvironmentOverride = com.dorderio.app.utilities.countryCode

    val guestPreferences = UserPrefs.getPrefs(this, "")

    if (isVideoOrSompFlavor) {
        // Move the guest's video projects over to the user's preferences
        val userIdPreferences = UserPrefs.getPrefs(this, userId)
        val userEditor = userIdPreferences.editor()
        val guestEditor = guestPreferences.editor()
        val videoProjects = userIdPreferences.getList("prefsKeyVideoProjects", object : TypeToken<List<String>>() {})
        val guestVideoProjects = guestPreferences.getList("prefsKeyVideoProjects", object : TypeToken<List<String>>() {})
        // Guest project ids are put before the user's own ids. Duplicates are not removed.
        videoProjects.addAll(0, guestVideoProjects)

        for (id in guestVideoProjects) {
            userEditor.putString("prefsKeyVideoProjectForId_$id", guestPreferences.getString("prefsKeyVideoProjectForId_$id"))
            userEditor.putString("prefsKeyStickerElementsForId_$id", guestPreferences.getString("prefsKeyStickerElementsForId_$id"))
            guestEditor.remove("prefsKeyVideoProjectForId_$id")
            guestEditor.remove("prefsKeyStickerElementsForId_$id")
        }

        userEditor.putList("prefsKeyVideoProjects", videoProjects, object : TypeToken<List<String>>() {}).apply()
        guestEditor.remove("prefsKeyVideoProjects").apply()
    }

    // Stays null unless presentations are unlocked or this is the presentations app. Otherwise it
    // holds the guest's "prefsKeyNew" flag, or null when the guest never stored one.
    val isNew: Boolean? = if (!isPresentationsUnlocked && !isPresentationsApp) null else {
        // Move the guest's PDF data over to the user's preferences
        val userIdPreferences = UserPrefs.getPrefs(this, userId)
        val userEditor = userIdPreferences.editor()
        val guestEditor = guestPreferences.editor()
        val pdfUrls = guestPreferences.getList("prefsKeyPdfUrls", object : TypeToken<List<String>>() {})

        val guestIsNew = if (guestPreferences.contains("prefsKeyNew")) {
            guestPreferences.getBoolean("prefsKeyNew").also {
                userEditor.putBoolean("prefsKeyNew", it)
                guestEditor.remove("prefsKeyNew")
            }
        } else null

        // PDF keys move only when the guest has at least one PDF URL.
        if (pdfUrls.isNotEmpty()) {
            for ((key, value) in guestPreferences.all) {
                // && binds tighter than ||, so this matches any "prefsKeyPdf…" key except the URL
                // list itself, plus the three other prefixes.
                if (key.startsWith("prefsKeyPdf") && key != "prefsKeyPdfUrls" || key.startsWith("prefsKeyPdfFilePathForUrl_") || key.startsWith("prefsKeyOriginalPathForPath_") || key.startsWith("prefsKeyNameForUrl_") || key.startsWith("prefsKeyPdfModified_")) {
                    // The guest copy is always removed. It is copied only when the user has no
                    // value for that key, so the user's existing value wins.
                    guestEditor.remove(key)
                    if (!userIdPreferences.contains(key))
                        putPreferenceValue(value, guestPreferences, key, userEditor)
                }
            }

            guestEditor.remove("prefsKeyPdfUrls").apply()
            // Kotlin's union keeps the user's URLs first, then adds the guest URLs not already
            // present, with no duplicates.
            userEditor.putList(
                "prefsKeyPdfUrls",
                (userIdPreferences.getList("prefsKeyPdfUrls", object : TypeToken<List<String>>() {}) union pdfUrls).toList(),
                object : TypeToken<List<String>>() {}
            ).apply()
        }

        guestIsNew
    }

    if (fullFetch) {
        val guestPreferenceMap = guestPreferences.all
        val userIdPreferences = UserPrefs.getPrefs(this, userId)
        val userEditor = userIdPreferences.editor()

        if (!userIdPreferences.contains("prefsKeyNew"))
            // Runs only on the user's first full fetch. Without a guest flag, the user is marked
            // new (true).
            userEditor.putBoolean("prefsKeyNew", isNew ?: true)

        // Only the listed keys carry over. After the loop the entire guest store is cleared,
        // including keys that were not copied.
        if (guestPreferenceMap.isNotEmpty()) {
            for ((key, value) in guestPreferenceMap) {
                try {
                    if (key == "userPrefsKeyCustomFormats" ||
                        key.startsWith("userPrefsKeyFormatOrder") ||
                        key.startsWith("userPrefsKeyFormatEnabled") ||
                        key == "prefsKeyAcceptedPdfTerms" ||
                        key == "prefsKeyHasAllFuturePdfFontsRights" ||
                        key == "prefsKeyDetails" ||
                        key == "prefsKeySeenUpgradeScreen" ||
                        key == "prefsKeyTimeLastSeenUpgradeScreen"
                    )
                        putPreferenceValue(value, guestPreferences, key, userEditor)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation still propagates. Any
                    // other failure on one key is logged and the loop goes on.
                    if (e is CancellationException)
                        throw e

                    logException(6, e)
                }
            }

            guestPreferences.editor().clear().apply()
        }

        userEditor.apply()

        if (isPdfAllowedForCompany)
            resetShowcase(R.string.prefsShowcasePdfAdd)
    } else {
        // Without a full fetch only these three guest values are copied, and guest preferences are
        // kept.
        if (guestPreferences.getBoolean("prefsKeyAcceptedPdfTerms"))
            UserPrefs.getPrefs(this, userId).putBoolean("prefsKeyAcceptedPdfTerms", true)

        if (guestPreferences.getBoolean("prefsKeyHasAllFuturePdfFontsRights"))
            UserPrefs.getPrefs(this, userId).putBoolean("prefsKeyHasAllFuturePdfFontsRights", true)

        if (guestPreferences.contains("prefsKeyWattpadParams"))
            UserPrefs.getPrefs(this, userId).putString("prefsKeyWattpadParams", guestPreferences.getString("prefsKeyWattpadParams"))
    }

    val cred = joResponse.optJSONObject("credentials")
    // Token and hash come from the "credentials" object when present, otherwise from top-level
    // fields. A "credentials" object without "token" or "hash" throws.
    defaultPrefsEditor()
        .putString("user_id", userId)
        .putLong("userProfileKeyUserIdInCompany", joResponse.optLong("id"))
        .putString("user_token", cred?.getString("token") ?: joResponse.getString("user_token"))
        .putString("user_hash", cred?.getString("hash") ?: joResponse.getString("user_hash"))
        .putString("user_email", joResponse.getString("email"))
        .putString("username", joResponse.getString("nickname"))
        .putString("profile_picture", joResponse.getString("profile_picture"))
        .putString("email_token", joResponse.optString("email_token"))
        .putString("language_code", languageCode ?: stringOrNull("locale", null, joResponse))
        .putString("country_id", countryCode)
        .putStringSet("seen_pages", joResponse.optJSONArray("seen_pages")?.toStringList()?.toSet())
        .putBoolean("is_on_trial", joResponse.optBoolean("is_on_trial"))
        .putBoolean("validated", validated)
        .apply()

    // The current user is set before the reload, so the userPreferences read below belongs to
    // userId.
    UserPrefs.setCurrentUser(userId)
    UserPrefs.reload(this)
    updateUserRoles(joResponse)

    if (validated)
        IncentiveProgress.complete(Incentive.VALIDATE)

    // This reads the package-level userId, not the local one, after the reload above.
    CrashReporter.setUser(com.dorderio.app.utilities.userId)
    Analytics.setUserId(com.dorderio.app.utilities.userId)

    val up = userPreferences
    up.portLegacyUserData(fullFetch)
    // Written only on the user's first login on this device, so the limited-offer timer starts
    // there.
    if (!up.contains("prefsKeyLastSkippedLimitedOffer"))
        up.putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())

    val prefsKeyDetails = "prefsKeyDetails"
    val plansExpiration = joResponse.optJSONObject("plans_expiration")
    // "pro" is checked first. The dorderio flavor falls back to "premium", then the micro app key,
    // and other flavors use flavourPlanKey. Missing or unparseable dates give 0L.
    val subscriptionExpiration = if (plansExpiration != null) {
        // The raw expiration JSON is kept next to the parsed millisecond value.
        up.putString("prefsKeySubscriptionsExpirationJson", plansExpiration.toString())

        (stringOrNull("pro", null, plansExpiration)
            ?: if (isDorderioFlavor)
                stringOrNull("premium", null, plansExpiration) ?: if (hasMicroAppFlavor)
                    stringOrNull(microAppPlanKey, null, plansExpiration)
                else null
            else stringOrNull(flavourPlanKey, null, plansExpiration))
            ?.let {
                try {
                    DateSerialization.DATE_FORMAT.parse(it)?.time
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logException(6, e)
                    null
                }
            } ?: 0L
    } else 0L

    up.putLong("prefsKeySubscriptionExpiration", subscriptionExpiration)

    val savedSearchesJson = joResponse.optJSONArray("details")
    if (savedSearchesJson != null) {
        // On a full fetch, saved-search objects stored locally under "prefsKeyDetails" are
        // appended to the server's array. Entries that are not objects are skipped, and a flag
        // marks that a transfer took place.
        if (fullFetch && up.contains(prefsKeyDetails)) {
            val legacyDetails = JSONArray(up.getString(prefsKeyDetails))
            val transferDetails = ArrayList<JSONObject>().apply {
                repeat(legacyDetails.length()) { i ->
                    legacyDetails.optJSONObject(i)?.let {
                        add(it)
                    }
                }
            }
            transferDetails.forEach {
                savedSearchesJson.put(it)
            }

            up.putBoolean("prefsKeyTransferDetails", true)
        }

        Cache.setSavedSearches(joResponse, savedSearchesJson)
    }

    if (fullFetch && isPdfAllowedForCompany)
        up.putBoolean("prefsKeyAcceptedPdfTerms", true)

    // Stores the requested language and country as pending. This happens only for a full fetch in
    // the dorderio flavor without a micro app, and only when both codes were supplied.
    if (fullFetch && isDorderioFlavor && !hasMicroAppFlavor && languageCode != null && countryCode != null) {
        up.editor()
            .putString("prefsKeyPendingLanguageCode", languageCode)
            .putString("prefsKeyPendingCountryCode", countryCode)
            .apply()
    }

    // A fresh sign-in applies the locale right away and refreshes the unit filter and cookies.
    // Otherwise the locale is only queued through setPendingLocale. Either way, missing arguments
    // fall back to the package-level codes.
    if (clearPreviousUserData) {
        val newLanguageCode = languageCode ?: com.dorderio.app.utilities.languageCode
        val newCountryCode = countryCode ?: com.dorderio.app.utilities.countryCode
        if (newLanguageCode != null)
            // No locale is applied when parseLocale returns null.
            parseLocale(newLanguageCode, newCountryCode)?.applyToSdk()

        checkUnitFilter()
        setCookies()
    } else {
        setPendingLocale(
            languageCode ?: com.dorderio.app.utilities.languageCode,
            countryCode ?: com.dorderio.app.utilities.countryCode
        )
    }

    runDelayed(5000L) {}
}

/**
 * The callback receives the text the user entered. When callback is null the entry is dropped.
 */
fun FragmentActivity.showYouTubeLinkDialog(
    initialLink: String? = null,
    flow: MediaPickingFlow? = null,
    callback: ((String) -> Unit)? = null
) {
    textInputDialog(
        R.string.link_to_youtube_video,
        R.string.enter_your_link_here,
        text = initialLink,
        inputType = 16
    ) { link ->
        callback?.invoke(link)
    }
}

/**
 * Fits the size inside the outer bounds while keeping its aspect ratio, then multiplies by scale.
 * For 200×100 into 100×100 at scale 1, the ratios are 0.5 and 1.0. The smaller one, 0.5, gives
 * 100×50. At scale 2 the result is 200×100.
 */
fun scaleInto(
    unscaledWidth: Float,
    unscaledHeight: Float,
    outerWidth: Float,
    outerHeight: Float,
    scale: Float,
    scaledSizeHolder: Size
) {
    // A zero or negative unscaled dimension gives a ratio of 1 instead of dividing by zero.
    val widthScale = if (unscaledWidth > 0f) outerWidth / unscaledWidth else 1f
    val heightScale = if (unscaledHeight > 0f) outerHeight / unscaledHeight else 1f
    val fitScale = if (widthScale > heightScale) heightScale else widthScale
    // A scale of 0 is treated as 1, so the result never collapses to zero size.
    val finalScale = if (scale == 0f) 1f else scale

    scaledSizeHolder.width = unscaledWidth * fitScale * finalScale
    scaledSizeHolder.height = unscaledHeight * fitScale * finalScale
}

/**
 * One list exists per id, stored in the current user's preferences under "userPrefsKeyFormatOrder"
 * followed by the id.
 */
fun getFormatOrderPrefs(id: String): MutableList<String> =
    userPreferences.getList("userPrefsKeyFormatOrder$id", object : TypeToken<List<String>>() {})

/** Copies a single preference value into [editor], reading string sets from [preferences]. */
fun putPreferenceValue(value: Any?, preferences: SharedPreferences, key: String, editor: SharedPreferences.Editor) {
    // A null value or an unlisted type is skipped, and nothing is written for that key.
    when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is String -> editor.putString(key, value)
        is Set<*> -> editor.putStringSet(key, preferences.getStringSet(key, HashSet()))
    }
}

/**
 * The call suspends until downloadFile finishes on backgroundDispatcher and returns its result.
 */
suspend fun startFileDownload(url: String, fileName: String, overwrite: Boolean, context: Context) =
    withContext(backgroundDispatcher) {
        downloadFile(context, url, fileName, overwrite)
    }

/**
 * Fits the size into the max bounds at scale 1 and returns a new Size object. For 400×200 into
 * 100×100 the result is 100×50.
 */
fun scaledSize(width: Double, height: Double, maxWidth: Int, maxHeight: Int): Size {
    val size = Size(0f, 0f)
    scaleInto(width.toFloat(), height.toFloat(), maxWidth.toFloat(), maxHeight.toFloat(), 1f, size)
    return size
}
