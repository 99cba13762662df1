/*
 * Holds shared regular expressions for finding URLs, validating web addresses and reading tag
 * text, plus top-level helpers used across screens. The ad loader checks the in-memory Cache
 * first, then a preference copy within a maximum age, then the network, and writes each network
 * result back to both. The formats helper refreshes the repository on a background dispatcher and
 * shows progress on the main thread. Remote config, permission checks and invite e-mails are small
 * standalone wrappers.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.AppInfo as AppConstants
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Ad
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.preferences
import com.dorderio.core.base.readJson
import com.dorderio.core.base.readLong
import com.dorderio.core.base.resPlural
import com.dorderio.core.base.resString
import com.dorderio.core.base.writeJson
import com.dorderio.core.base.writeLong
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.scope
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.toObject
import com.dorderio.presentations.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import java.util.regex.Pattern
import kotlin.coroutines.resume





/**
 * Not anchored, so it suits find() over free text; the host may use letters, digits, underscore,
 * hyphen, dot or %XX escapes, and the path is optional.
 */
val httpUrlPattern: Pattern =
    Pattern.compile("https?://(?:[-\\w.]|(?:%[\\da-fA-F]{2}))+(/[-a-zA-Z0-9@:%_+.~#?&/=]*)?")!!

val webUrlPattern: Pattern =
    Pattern.compile("^" +
        // protocol identifier
        "(?:(?:https?|ftp)://)" +
        // user:pass authentication
        "(?:\\S+(?::\\S*)?@)?" +
        "(?:" +
        // IP address exclusion
        // private & local networks
        "(?!(?:10|127)(?:\\.\\d{1,3}){3})" +
        "(?!(?:169\\.254|192\\.168)(?:\\.\\d{1,3}){2})" +
        "(?!172\\.(?:1[6-9]|2\\d|3[0-1])(?:\\.\\d{1,3}){2})" +
        "(?:" +
        // host name
        "(?:[a-z\\u00a1-\\uffff0-9]+-?)*[a-z\\u00a1-\\uffff0-9]+" +
        // domain name
        "(?:\\.(?:[a-z\\u00a1-\\uffff0-9]+-?)*[a-z\\u00a1-\\uffff0-9]+)*" +
        // TLD identifier
        "(?:\\.(?:[a-z\\u00a1-\\uffff]{2,}))" +
        ")" +
        ")" +
        // port number
        "(?::\\d{2,5})?" +
        // resource path
        "(?:[/?#]\\S*)?" +
        "$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CHARACTER_CLASS)!!





/**
 * Case-insensitive; "horizontal = -1" gives group 1 "horizontal" and group 3 "-", while "X:1"
 * leaves group 3 null.
 */
val flippedTagPattern: Pattern = Pattern.compile("(?i)(x|horizontal)(\\s*(?::|=)\\s*(-)?1)")!!

/**
 * Matches optional leading whitespace, then "g_" or "g_tags_".
 */
val groupTagPattern: Pattern = Pattern.compile("(\\s+)?g_(tags_)?")!!

fun fetchAds(context: Context, force: Boolean, callback: suspend (ads: List<Ad>?) -> Unit) {
    // Without force, company members get an empty non-null list, so the check below skips the
    // network.
    if (!force && isCompanyMember())
        Cache.savedSearches = ArrayList()
    else if (!force && isFreeUser() && !isUpgradeBlocked())
        Cache.savedSearches = ArrayList<Ad>().apply {
            add(
                Ad().apply {
                    setUpgradeDefaults()
                    val days = getAnnualFreeTrialDays(false)
                    title = if (days > 0) resPlural(R.plurals.p_try_pro_plus_for_d_days, days) else resString(R.string.upgrade_now)
                    text = resString(R.string.ready_to_create_beautiful_graphics_10x_faster_q)
                }
            )
        }
    else {
        // The preference copy is read only when nothing is held in memory yet.
        if (!force && Cache.savedSearches == null) {
            // Reuse the stored list while it is still fresh enough
            if (System.currentTimeMillis() - preferences(null).readLong("prefsKeyLastAdsListUpdate") <= AppConstants.adsListMaxAge) {
                Cache.savedSearches = preferences(null).readJson("prefsKeyAdsList", AdListTypeToken())

                // A stored empty list counts as absent, so it falls through to a network fetch.
                if (Cache.savedSearches?.isEmpty() == true)
                    Cache.savedSearches = null

                cleanOurAds()
            }
        }
    }

    // force always fetches, even when a list is already cached.
    if (!force && Cache.savedSearches != null) {
        context.scope.launchCoroutine {
            callback(Cache.savedSearches)
        }
    } else FirestarterK<JSONArray>(
        context.scope,
        "config/ads.json",
        env = ServerConfig.assetsHost()
    ) {
        // A parse failure stores an empty list. The timestamp lets calls within adsListMaxAge
        // reuse it. A failed request passes null and leaves the cache unchanged.
        if (it.result != null) {
            Cache.savedSearches = it.result.toString().toObject(AdListTypeTokenAlt(), "") ?: ArrayList()
            preferences(null).writeJson("prefsKeyAdsList", Cache.savedSearches!!, AdListTypeTokenAlt())
            preferences(null).writeLong("prefsKeyLastAdsListUpdate", System.currentTimeMillis())

            cleanOurAds()

            callback(Cache.savedSearches)
        } else {
            callback(null)
        }
    }
}

/**
 * Assigning layoutParams back, not only mutating it, makes the view request a new layout.
 */
inline fun setViewWidth(width: Int, view: View) {
    val lp = view.layoutParams as ViewGroup.LayoutParams
    lp.width = width
    view.layoutParams = lp
}

/**
 * Runs the repository work on the background dispatcher and switches to main only for progress UI
 * and the isFinishing check; true means formats are usable and the activity is still alive.
 */
suspend fun withFormats(activity: ToolbarActivity): Boolean = withContext(backgroundDispatcher) {
    val formatsRepository = Dorderio.formatsRepository

    if (formatsRepository.isUpToDate())
        return@withContext true

    if (formatsRepository.formats.isEmpty()) {
        withContext(mainDispatcher) { activity.showProgress() }
        val result = formatsRepository.fetchFormats()

        // hideProgress runs before any failure is reported, so the progress indicator never stays
        // up.
        if (!withContext(mainDispatcher) { activity.hideProgress(); !activity.isFinishing } || !result.success)
            false
        else if (formatsRepository.formats.isEmpty() || formatsRepository.isUpToDate())
            true
        else
            withFormats(activity)
    } else {
        withContext(mainDispatcher) { activity.showProgress() }
        // When formats already exist, a single fetch decides the result with no retry.
        val result = formatsRepository.fetchFormats("dorderio")

        withContext(mainDispatcher) { activity.hideProgress(); !activity.isFinishing } && result.success
    }
}

/**
 * No result is returned, so callers read Firebase.remoteConfig afterwards; failures surface only
 * as unchanged values.
 */
suspend fun fetchRemoteConfig() {
    // Resumes once the fetch completes, whether it succeeded or not
    suspendCancellableCoroutine<Unit> { continuation ->
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { _ ->
            continuation.resume(Unit)
        }
    }
}

/**
 * Non-members are always allowed. Members need a permissions object whose key is true; a missing
 * object or key gives false.
 */
fun isCacheFunctionEnabled(cacheFunctionKey: String): Boolean =
    !isCompanyMember() || Cache.getMemberPermissions()?.optBoolean(cacheFunctionKey) == true

inline fun showInviteMessage(activity: FragmentActivity, app: App) {
    // The PDF-editor wording applies when the target shares PDF_EDITOR's package id, or when this
    // is the PDF editor app inviting to THIS.
    val title = if (app.packageId() == App.PDF_EDITOR.packageId() || (isPdfEditorApp() && app == App.THIS))
        resString(R.string.you_can_now_fully_edit_any_pdf_file_from_your_phone_or_tablet)
    else
        resString(R.string.your_invitation_to_join_dorderio)

    // Built as HTML with <br/> breaks and the target's store link, then converted by toHtml before
    // sharing.
    val msg = if (app.packageId() == App.PDF_EDITOR.packageId() || (isPdfEditorApp() && app == App.THIS))
        "${resString(R.string.hi_there)}<br/><br/>${resString(R.string.i_found_this_ios_and_android_pdf_editor_app_that_allows_you_to_edit_every_single_element_of_a_pdf_file)}<br/><br/>${resString(R.string.no_skills_expensive_software_or_professional_designer_required)}<br/><br/>${resString(R.string.if_you_are_stuck_with_any_pdf_files_that_you_want_to_change_be_sure_to_check_it_out)}<br/><br/>Android: ${app.storeUrl()}<br/>iOS: https://itunes.apple.com/au/app/pdf-editor/id1000000000<br/><br/>${resString(R.string.best_regards)}".toHtml()!!
    else
        resString(R.string.invite_email_message).toHtml()!!

    activity.shareViaEmail(title, msg)
}
