/*
 * Collects support and feedback data and sends it out, covering update checks that can force or
 * suggest a new version, server pings whose timeouts are remembered, the Maoni feedback form, and
 * ticket submission with fallbacks. A report usually creates a ticket through inkive/createticket
 * and then adds the data as a note through submitNote. When there is no ticket or the note fails,
 * fallbackSubmit posts to the bug tracker, and if that also fails it offers an e-mail with the
 * text. Shared state lives in the default preferences: update-check and ping-timeout timestamps,
 * the stored Sentry event IDs and per-order cancellation times. showFeedbackFormAppendingData runs
 * checkIfNeedsUpdate first and only opens the form when no update is needed.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.HelpCenterActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.errorDescription
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getJson
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putInt
import com.dorderio.core.base.putJson
import com.dorderio.core.base.putLong
import com.dorderio.core.base.remove
import com.dorderio.core.base.resIdByName
import com.dorderio.core.base.tr
import com.dorderio.core.base.trFormat
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatRes
import com.dorderio.core.util.appName
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getNetworkStatus
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.lifecycleCoroutineScope
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.nonEmptyOrNull
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.report
import com.dorderio.core.util.selectorCompat
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toLowerCaseString
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.toUri
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.urlHost
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import io.sentry.Sentry
import io.sentry.UserFeedback
import io.sentry.protocol.SentryId
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject
import org.rm3l.maoni.Maoni
import org.rm3l.maoni.common.contract.Handler
import org.rm3l.maoni.common.model.Feedback
import org.rm3l.maoni.ui.MaoniActivity

/** Keys of the debug data that are left out of the text of a fallback e-mail. */
val fallbackExcludedKeys = listOf(
    "comment",
    "subscribed",
    "roles",
    "plans_expiration",
    "push",
    "editorLog", "rollingLogRecent", "rollingLogOlder", "crashed_pdf",
    "token", "error", "http_result", "stripe_error", "data", "request_params", "response",
    "purchase_json", "roles_http_result"
)

/** Opens an e-mail app with the given recipient, subject and text, if there is one that can handle it. */
suspend fun Context.sendEmail(to: String, subject: String, text: String) {
    // ACTION_SENDTO with a bare mailto: URI lets only e-mail apps answer, and the recipient is
    // passed as an extra because EXTRA_EMAIL takes a string array.
    val i = Intent(
        Intent.ACTION_SENDTO,
        "mailto:".toUri()
    )
    i.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
    i.putExtra(Intent.EXTRA_SUBJECT, subject)
    i.putExtra(Intent.EXTRA_TEXT, text)
    // NEW_TASK is needed because the receiver may be any Context, and starting an activity from a
    // non-Activity context requires it.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // The intent is resolved off the main thread
    if (withContext(defaultDispatcher) { i.canResolveEmailIntent(this@sendEmail) })
        // When canResolveEmailIntent returns false, nothing is started and the caller is not told.
        startActivity(i)
}

/**
 * Adds account, subscription, order and push details to joParams in place. Each key is only put
 * when there is a value, so a missing subscription, order list or push token leaves its key out.
 * getDeviceDebugInfo uses this, and several of the keys it adds, such as plans_expiration and
 * push, are listed in fallbackExcludedKeys.
 */
fun addAccountDebugInfo(joParams: JSONObject) {
    joParams.run {
        // Roles are joined with " ; ", so a set holding admin and editor becomes "admin ; editor"
        // in the set's own order.
        put("roles", defaultPrefs(null).getStringSet("prefsKeyRoles").joinToString(" ; "))
        put("company_flow", isInCompanyFlow)
        put("active_company_domain", currentCompany.domain)
        put("active_company_id", activeCompanyId)
        put("active_company_id_int", activeCompanyIdLong)
        AppInfo.appFormats?.firstOrNull()?.let { put("main_app_format", it) }
        // The JSON form of the expiration data is preferred. Unparsable JSON is logged and treated
        // as absent, so the single stored timestamp below is used instead.
        val plansExpiration = userPreferences.getString("prefsKeySubscriptionsExpirationJson").nonEmptyOrNull()?.let {
            try {
                JSONObject(it)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so the broad Throwable catch never swallows
                // it, and the same pattern recurs throughout this file.
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            }
        }
        if (plansExpiration != null) {
            put("plans_expiration", plansExpiration)
        } else {
            // A stored timestamp of 0 or less counts as none and adds nothing.
            userPreferences.getLong("prefsKeySubscriptionExpiration").takeIf { it > 0L }?.let {
                put(
                    "plans_expiration",
                    "${DateSerialization.DATE_FORMAT.format(Date(it))} UTC"
                )
            }
        }
        userPreferences.getStringSet("prefsKeyOneOffOrderIds").takeIf { it.isNotEmpty() }?.let {
            put("one_off_google_orders", it.joinToString(" ; "))
        }
        getOrderIds.takeIf { it.isNotEmpty() }?.let { ids ->
            val p = defaultPrefs(null)

            // Each order id gets the cancellation time stored by rememberOrderCancellationTimes
            // appended, e.g. "A1 ; B2 (<date> UTC)" when only B2 has one. A failure while
            // formatting is logged and leaves the bare id.
            put("google_orders", ids.map { orderId ->
                if (p.contains("prefsKeyOrderLastCancelledFor_$orderId")) {
                    try {
                        "$orderId (${DateSerialization.DATE_FORMAT.format(Date(p.getLong("prefsKeyOrderLastCancelledFor_$orderId")))} UTC)"
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        logException(6, e)
                        orderId
                    }
                } else orderId
            }.joinToString(" ; "))
        }
        userPreferences.getStringSet("prefsKeyAccountHoldOrderIds").takeIf { it.isNotEmpty() }?.let {
            put("orders_on_hold", it.joinToString(" ; "))
        }
        val onesignal = oneSignalUserId
        val firebase = firebaseToken
        // The push object is added only when at least one of the two tokens exists, and it holds
        // just the tokens that are set.
        if (onesignal != null || firebase != null) {
            @Suppress("LocalVariableName") val jo_ = JSONObject()
            onesignal?.let { jo_.put("onesignal", it) }
            firebase?.let { jo_.put("firebase", it) }
            put("push", jo_)
        }
    }
}

/**
 * With a null callback this is the background check that may show dialogs or force an update. With
 * a callback it reports true when a recommended or informational update applies and false
 * otherwise, without showing those dialogs. The forced-update branches start ForceUpdateActivity
 * and do not call the callback.
 */
fun Activity.checkIfNeedsUpdate(callback: ((Boolean) -> Unit)?) {
    val lastCheckedForUpdate = defaultPrefs(null).getLong("keyLastCheckedForUpdate")

    // Integer division truncates. For example, 5,400,000 ms since the last check is 5,400 s, then
    // 90 min, then 1 hour, so the fetch runs, while 3,599,999 ms gives 0 hours.
    val diffInHours = (System.currentTimeMillis() - lastCheckedForUpdate) / 1000 / 60 / 60

    // Without a callback the config is fetched at most once an hour, in between only a known forced update applies
    if (callback == null && diffInHours < 1L) {
        // Between fetches, a forced update remembered for exactly this version code sends the user
        // to the force-update screen again.
        if (defaultPrefs(null).getInt("keyForceUpdateVersion", 0) == BuildConfig.VERSION_CODE) {
            logInfo("App forced to update with version: 5.1.9 (631)")
            defaultPrefs(null).putInt("keyForceUpdateVersion", BuildConfig.VERSION_CODE)

            val intent = intentFor<ForceUpdateActivity>()
            // CLEAR_TASK together with NEW_TASK drops the activities of the current task, so back
            // navigation can't return to the app behind the force-update screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        return
    }

    // The time is stored before the request, so later background calls within the hour skip the
    // fetch even while this one is still pending.
    defaultPrefs(null).putLong("keyLastCheckedForUpdate", System.currentTimeMillis())

    FirestarterK<Any>(
        lifecycleCoroutineScope,
        "config/updates_android.json",
        env = ServerConfig.assetsHost()
    ) { response ->
        val data = response.data
        // With no data the previous check time is restored, so the next background call retries at
        // once instead of waiting an hour.
        if (data == null) {
            defaultPrefs(null).putLong("keyLastCheckedForUpdate", lastCheckedForUpdate)
            callback?.invoke(false)
            return@FirestarterK
        }

        // The response body is expected to be a JSON object with an optional "global" section and
        // per-app sections.
        val joLatest = data as JSONObject

        // The global gates come first. A device below min_sdk, listed by name in excluded_devices,
        // or whose name fully matches excluded_device_regex gets false and no further checks. A
        // missing value disables its gate, with min_sdk 0 and a null list or regex.
        val minSdkGlobal = joLatest.optJSONObject("global")?.optInt("min_sdk") ?: 0

        val jaExcludedDevicesGlobal = joLatest.optJSONObject("global")?.optJSONArray("excluded_devices")

        val excludedDevicesGlobal = jaExcludedDevicesGlobal?.toString()?.fromJsonOrNull(
            object : TypeToken<List<String>>() {}, ""
        )

        // An invalid pattern is logged and disables the regex gate rather than failing the whole
        // check.
        val excludedDeviceRegexGlobal = try {
            joLatest.optJSONObject("global")?.let { optStringNull("excluded_device_regex", null, it) }?.let { Regex(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(6, e)
            null
        }

        // The "dorderioPres" entry wins over the one under appConfigKey when both exist.
        val joLatestPres = joLatest.optJSONObject("dorderioPres") ?: joLatest.optJSONObject(appConfigKey)

        if (Build.VERSION.SDK_INT < minSdkGlobal) {
            logInfo("App update check excluded global SDK version: ${Build.VERSION.SDK_INT} < $minSdkGlobal")
            callback?.invoke(false)
        } else if (excludedDevicesGlobal?.contains(Build.DEVICE) == true) {
            logInfo("App update check excluded global specific device: ${Build.DEVICE}")
            callback?.invoke(false)
        } else if (excludedDeviceRegexGlobal?.matches(Build.DEVICE) == true) {
            logInfo("App update check excluded global device range: ${Build.DEVICE} matching $excludedDeviceRegexGlobal")
            callback?.invoke(false)
        } else if (joLatestPres != null) {
            // The same three gates run again for the app's own section, and optInt gives 0 when
            // min_sdk is absent, which no SDK level is below.
            val minSdk = joLatestPres.optInt("min_sdk")

            val jaExcludedDevices = joLatestPres.optJSONArray("excluded_devices")

            val excludedDevices = jaExcludedDevices?.toString()?.fromJsonOrNull(
                object : TypeToken<List<String>>() {}, ""
            )

            val excludedDeviceRegex = try {
                optStringNull("excluded_device_regex", null, joLatestPres)?.let { Regex(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            }

            if (Build.VERSION.SDK_INT < minSdk) {
                logInfo("App update check excluded dorderioPres SDK version: ${Build.VERSION.SDK_INT} < $minSdk")
                callback?.invoke(false)
            } else if (excludedDevices?.contains(Build.DEVICE) == true) {
                logInfo("App update check excluded dorderioPres specific device: ${Build.DEVICE}")
                callback?.invoke(false)
            } else if (excludedDeviceRegex?.matches(Build.DEVICE) == true) {
                logInfo("App update check excluded dorderioPres device range: ${Build.DEVICE} matching $excludedDeviceRegex")
                callback?.invoke(false)
            }
            // Forced for the app language
            else if (joLatestPres.optBoolean(appLocale.language)) {
                logInfo("App forced to update with language: ${appLocale.language}")

                // Remembering the version code lets the hourly short path at the top keep forcing
                // the update without a fetch.
                defaultPrefs(null).putInt("keyForceUpdateVersion", BuildConfig.VERSION_CODE)

                val intent = intentFor<ForceUpdateActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            // Forced for this version
            else if (BuildConfig.VERSION_CODE < joLatestPres.optInt("force_before") || joLatestPres.optString("5.1.9") == "force") {
                // The update is forced when the version code is below force_before or the entry
                // under the literal key "5.1.9" is "force". A missing force_before reads as 0,
                // which no version code is below.
                logInfo("App forced to update with version: 5.1.9 (631)")

                defaultPrefs(null).putInt("keyForceUpdateVersion", BuildConfig.VERSION_CODE)

                val intent = intentFor<ForceUpdateActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            // Recommended
            else if (BuildConfig.VERSION_CODE < joLatestPres.optInt("recommend_before") || joLatestPres.optString("5.1.9") == "recommend") {
                logInfo("App recommended to update with version: 5.1.9 (631)")

                // Recommend dialogs are throttled by their own timestamp, separate from the inform
                // one.
                val lastAlertTime = defaultPrefs(null).getLong("keyLastRecommendedUpdateAlertTime")

                logVerbose("lastAlertTime: $lastAlertTime")

                // diffInDays must exceed 3, so the dialog reappears only after 4 full days, since
                // 3 days and 23 hours truncates to 3.
                val diffInDays = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24

                logVerbose("diff in days since last recommended update notif: $diffInDays")

                // With a callback, or in a background call inside the throttle window, this goes
                // to callback?.invoke(true). For a background call that is a no-op, so nothing is
                // shown.
                if (diffInDays > 3L && callback == null) {
                    val dialog = alertCompat(
                        this@checkIfNeedsUpdate,
                        trFormat(R.string.we_have_made_a_lot_of_changes_to_s, tr(R.string.app_name_full)),
                        tr(R.string.update_recommended),
                        CheckIfNeedsUpdateAlert(this@checkIfNeedsUpdate)
                    ).showCompat()
                    // The time is stored only when showCompat returned a dialog, so a dialog that
                    // was not shown does not start the throttle.
                    if (dialog != null)
                        defaultPrefs(null).putLong("keyLastRecommendedUpdateAlertTime", System.currentTimeMillis())
                } else callback?.invoke(true)
            }
            // Inform
            else if (BuildConfig.VERSION_CODE < joLatestPres.optInt("inform_before") || joLatestPres.optString("5.1.9") == "inform") {
                // Inform uses inform_before or the "inform" value the same way the two branches
                // above use theirs.
                logInfo("App informed to update with version: 5.1.9 (631)")

                val lastAlertTime = defaultPrefs(null).getLong("keyLastAvailableUpdateAlertTime")

                logVerbose("lastAlertTime: $lastAlertTime")

                // More than 7 means at least 8 full days must pass since the last inform alert.
                val diffInDays = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24

                logVerbose("diff in days since last available update alert: $diffInDays")

                // Shown at most once a week
                if (diffInDays > 7L && callback == null) {
                    val dialog = alertCompat(
                        this@checkIfNeedsUpdate,
                        tr(R.string.would_you_like_to_update_now_q),
                        trFormat(R.string.new_version_of_s_is_available, tr(R.string.app_name_full)),
                        CheckIfNeedsUpdateInformAlert(this@checkIfNeedsUpdate)
                    ).showCompat()
                    if (dialog != null)
                        defaultPrefs(null).putLong("keyLastAvailableUpdateAlertTime", System.currentTimeMillis())
                } else callback?.invoke(true)
            }
            // No alerts
            else {
                // Passing every gate with none of the update keys set means there is no update.
                logDebug("App is up to date")

                callback?.invoke(false)
            }
        } else {
            // A config without the per-app section also counts as up to date.
            logDebug("App is up to date")

            callback?.invoke(false)
        }
    }
}

/**
 * Built on the default dispatcher because addAccountDebugInfo reads preferences. The result starts
 * with device (manufacturer and model) and os (release string).
 */
suspend fun ToolbarActivity.getDeviceDebugInfo(): JSONObject = withContext(defaultDispatcher) {
    JSONObject()
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("os", Build.VERSION.RELEASE)
        .also { addAccountDebugInfo(it) }
}

/**
 * Sends the ticket data by the bug tracker instead, and if that fails too, offers to send it by e-mail when there is
 * a subject and a comment.
 */
fun Context.fallbackSubmit(
    joData: JSONObject,
    joParams: JSONObject,
    type: Support,
    subject: String?,
    comment: String?,
    sendFallbackToPremium: Boolean
) {
    // The copy is made by round-tripping through a string, so keys added below don't reach the
    // caller's joData.
    val joFallbackData = JSONObject(joData.toString())

    // Add params that the data does not have yet
    joParams.keys().forEach {
        // On a key clash the value already in joData wins.
        if (!joFallbackData.has(it))
            joFallbackData.put(it, joParams.get(it))
    }

    // No reply is expected for these
    when (type) {
        Support.FEATURE_REQUEST,
        Support.UNHAPPY,
        Support.CANCELATION -> joFallbackData.put("DO NOT REPLY", "PLEASE CLOSE TICKET")
        else -> {}
    }

    val debugLog = joFallbackData.toString()
    // The whole merged data goes to Sentry as feedback for every stored event ID, which also
    // empties the stored IDs.
    sendFeedbackToSentry(debugLog, joParams)

    val formBuilder = okhttp3.FormBody.Builder()
    formBuilder.add("debug_log", debugLog)
    formBuilder.add("new_flow", "1")
    formBuilder.add("type", type.toLowerCaseString())
    if (subject != null) formBuilder.add("subject", subject)

    // The bug tracker call runs without credentials when the user is not logged in.
    FirestarterK<Any>(
        endpoint = "newadmin/bugtracker",
        params = formBuilder.build(),
        doNotAppendCredentials = isNotLoggedIn
    ) { response ->
        logVerbose("newadmin/bugtracker: ${response.code}")
        // Only a failed post (code 300 or above) with both a subject and a comment leads to the
        // e-mail offer. Without either, a failure leaves nothing but the log line.
        if (response.code >= 300 && subject != null && comment != null) {
            showToastMessage(
                tr(R.string.failed_to_send_through_your_message) + "\n" +
                        tr(R.string.please_check_your_internet_connection_and_try_again)
            )
            // The e-mail body is the comment, three blank lines, then one "key: value" line per
            // data key not in fallbackExcludedKeys, e.g. "os: 14".
            val text = StringBuilder(comment)
            text.append("\n\n\n\n")
            joFallbackData.keys().forEach {
                if (!fallbackExcludedKeys.contains(it)) {
                    text.append("$it: ${joFallbackData.get(it)}")
                    text.append('\n')
                }
            }
            // sendFallbackToPremium picks which of the two support addresses receives the mail.
            val email = tr(if (sendFallbackToPremium) R.string.premium_at_app_com else R.string.support_at_app_com)
            sendEmail(email, subject, text.toString())
        }
    }
}

/** Whether the text contains Chinese, Japanese or Korean characters. */
fun String.containsCjk(): Boolean =
    Regex(".*?[\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\uff66-\uff9f\uac00-\ud7af].*?").matches(this)

/**
 * Returns the form's human-readable device and app info. A "Device language" entry is added only
 * when the system locale differs from the app's default locale, e.g. "German (Germany) -- App
 * language: English (United States)". That case works on a copy, so the map from Feedback stays
 * untouched.
 */
fun getDeviceAndAppInfoMap(info: Feedback): Map<String, Any?> {
    val locale = getSystemLocale()
    return if (locale != Locale.getDefault()) {
        val map = info.deviceAndAppInfoAsHumanReadableMap.toMutableMap()
        map["Device language"] = "${locale.displayName} -- App language: ${Locale.getDefault().displayName}"
        map
    } else info.deviceAndAppInfoAsHumanReadableMap
}

/**
 * The ids of the Sentry events this install sent (the support form attaches them). Adding an id
 * stores it at once under "prefsSentryIds".
 */
fun getSentryIds(): MutableSet<String> =
    StoredSentryIds(LinkedHashSet(defaultPrefs(null).getJson("prefsSentryIds", object : TypeToken<Set<String>>() {})))

/**
 * Only add writes through to preferences, while remove, clear and the other delegated mutators
 * change only this in-memory set. The LinkedHashSet keeps IDs in the order they were added.
 */
private class StoredSentryIds(private val ids: LinkedHashSet<String>) : MutableSet<String> by ids {
    override fun add(element: String): Boolean =
        ids.add(element).also { added ->
            if (added) defaultPrefs(null).putJson("prefsSentryIds", ids, object : TypeToken<Set<String>>() {})
        }
}

/**
 * Fires the external and internal pings without waiting for their results. In the company flow a
 * third ping to ServerConfig.pingUrl stores its timeout time, which submitFeedback turns into a
 * tag for 5 minutes.
 */
fun Activity.pingServers() {
    pingExternal(null)
    pingInternalWithCallback(null)

    if (isInCompanyFlow) {
        FirestarterK<Any>(
            lifecycleCoroutineScope,
            ServerConfig.pingUrl,
            env = "",
            doNotAppendCredentials = false
        ) { response ->
            if (response.timedOut)
                defaultPrefs(null).putLong("prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
        }
    }
}

fun Activity.pingExternal(callback: ((Boolean) -> Unit)?) {
    // The URL comes from preferences with a fixed default, and the response, URL and callback are
    // handed to logExternalPingResult.
    val url = defaultPrefs(null).getString("prefsKeyExternalPingUrl", "https://www.google.com")!!

    FirestarterK<Any>(
        lifecycleCoroutineScope,
        url,
        env = "",
        doNotAppendCredentials = false
    ) { response ->
        logExternalPingResult(response, url, callback)
    }
}

/**
 * Success means any code below 300, so a 204 returns true, though the log line prints "success"
 * only for 200 and shows errorDescription otherwise. A timeout stores its time under
 * prefsKeyLastInternalTimeout for the tags in submitFeedback.
 */
suspend fun pingInternal(): Boolean = withContext(ioDispatcher) {
    val url = defaultPrefs(null).getString("prefsKeyInternalPingUrl", ServerConfig.baseUrl + "status")!!
    val result = Dorderio.repository.request(url, baseUrl = "", authenticate = true, skipErrorReport = true)
    val code = result.code
    logDebug("${url.urlHost} ping $code: ${if (code == 200) "success" else errorDescription(result.data)}")
    if (result.timedOut)
        defaultPrefs(null).putLong("prefsKeyLastInternalTimeout", System.currentTimeMillis())
    code < 300
}

fun Activity.pingInternalWithCallback(callback: ((Boolean) -> Unit)?) {
    // The callback receives pingInternal's result, true for any code below 300.
    lifecycleCoroutineScope.launchOnMain {
        val success = pingInternal()
        callback?.invoke(success)
    }
}

/**
 * "%g" is the generation placeholder of java.util.logging file patterns, so rotated logs become
 * dorderio0.html, dorderio1.html and so on.
 */
fun getLogFilePath(context: Context): String = context.filesDir.toString() + "/dorderio%g.html"

/**
 * Sends [contents] as user feedback for each cached Sentry event ID, then clears the cache. Returns whether there
 * were any IDs.
 */
fun sendFeedbackToSentry(contents: String, joParams: JSONObject): Boolean {
    // getString throws when "email" or "name" is missing, so joParams must have both. The name is
    // sent as null when it equals the e-mail, which is what the callers store when the user has no
    // name.
    val email = joParams.getString("email")
    val name = joParams.getString("name")
    val eventIds = getSentryIds()

    // Each stored ID is mapped through ToSentryUser to the event ID that UserFeedback takes, and
    // every event gets the same contents.
    eventIds.asSequence().map(ToSentryUser).forEach {
        Sentry.captureUserFeedback(UserFeedback(it, if (name != email) name else null, email, contents))
    }

    // The stored set is reset even when it was already empty. The return value comes from the set
    // that was read before the reset.
    defaultPrefs(null).putJson("prefsSentryIds", LinkedHashSet<String>(), object : TypeToken<Set<String>>() {})

    return eventIds.isNotEmpty()
}

/**
 * Reports a badly processed PDF by creating a ticket and adding the data as a note. When no ticket
 * id comes back it posts to the bug tracker, and when that fails too it offers an e-mail to the
 * PDF support address. onSuccess runs only on the ticket and bug tracker paths.
 */
fun ToolbarActivity.sendPdf(body: String, tags: Array<String>, onSuccess: () -> Unit) {
    lifecycleScope.launchOnMain {
        showProgressDialog(R.string.processing)
        // When isUpdateRequired is true, the report is dropped after the progress dialog closes.
        if (isUpdateRequired()) {
            dismissProgressDialog()
            return@launchOnMain
        }

        val type = Support.LIVE_BUG
        val app = appConfigKey
        val email = defaultPrefs(null).getString("user_email")
        val name = userFullName
        val subject = tr(R.string.report_bad_processing_of_pdf)
        val joData = getDeviceDebugInfo()
        joData.put("name", name)
        joData.put("email", email)
        val jaTags = JSONArray().put("android").put(app)
        // The tags are "android", the app key, then the caller's tags. The first caller tag also
        // becomes the reason, and with no tags put(null) leaves reason out.
        for (tag in tags) jaTags.put(tag)

        val joParams = JSONObject()
            .put("comment", body)
            .put("email", email)
            .put("name", if (name.isEmpty()) email else name)
            .put("subject", subject)
            .put("tags", jaTags)
            .put("app", app)
            .put("reason", tags.firstOrNull())
            .put("subscribed", hasActiveSubscription)
            .put("type", type.toLowerCaseString())

        Analytics.logEvent("Send feedback", mapOf("app" to app, "type" to type.toLowerCaseString()))

        val ticketResult = Dorderio.repository.request("inkive/createticket", joParams.toRequestBody())
        val joTicket = ticketResult.data as JSONObject?
        val code = ticketResult.code
        // A 204 with no body yields an empty ticket id, which still counts as success, while any
        // other missing id means failure.
        val ticketId = joTicket?.getString("ticket_id") ?: if (code == 204) "" else null

        if (ticketId != null) {
            // The note lists each data entry as "key: value<br/>" on its own line.
            val dataString = StringBuilder()
            joData.keys().forEach {
                dataString.append("$it: ${joData.get(it)}<br/>")
                dataString.append('\n')
            }
            // With an empty ticket id, submitNote adds no note and falls back only when no Sentry
            // IDs were stored.
            submitNote(ticketId, joData, joParams, dataString.toString(), type)
            dismissProgressDialog()
            showToastRes(R.string.finished)
            onSuccess()
            return@launchOnMain
        }

        report(Exception("Failed to parse ticket data after sending ${tags.contentToString()}: $code, ${ticketResult.data}"))
        // Tags go into the data only on this path, so the bug tracker log carries them.
        joData.put("tags", jaTags)
        val debugLog = joData.toString()
        sendFeedbackToSentry(debugLog, joParams)

        val formBuilder = okhttp3.FormBody.Builder()
        formBuilder.add("debug_log", debugLog)
        formBuilder.add("new_flow", "1")

        val bugResult = Dorderio.repository.request("newadmin/bugtracker", formBuilder.build())
        logVerbose("newadmin/bugtracker: ${bugResult.code}")

        if (bugResult.code < 300) {
            dismissProgressDialog()
            showToastRes(R.string.finished)
            onSuccess()
        } else if (dismissProgressDialog()) {
            notifyFeedbackSendFailed()
            val text = StringBuilder(body)
            text.append("\n\n\n\n")
            joData.keys().forEach {
                if (!fallbackExcludedKeys.contains(it)) {
                    text.append("$it: ${joData.get(it)}")
                    text.append('\n')
                }
            }
            sendEmail(tr(R.string.pdf_at_dorderio_com), subject, text.toString())
        }
    }
}

/** Stores the current time as the cancellation time of every order that has none yet. */
fun rememberOrderCancellationTimes() {
    val prefs = defaultPrefs(null)
    // Existing entries are never overwritten, so repeated calls keep the first recorded time per
    // order, which addAccountDebugInfo then prints.
    for (orderId in getOrderIds) {
        if (!prefs.contains("prefsKeyOrderLastCancelledFor_$orderId"))
            prefs.putLong("prefsKeyOrderLastCancelledFor_$orderId", System.currentTimeMillis())
    }
}

/**
 * Shows an alert whose message has the support address filled in. The OK button runs
 * onContactClick, which by default is ContactErrorFormAction built with the reason and throwable.
 */
fun Activity.showContactErrorDialog(
    reason: String = "android_error",
    t: Throwable? = null,
    @StringRes message: Int = R.string.something_went_wrong_please_contact_s,
    title: String? = null,
    onDismiss: (() -> Unit)? = null,
    onContactClick: () -> Unit = ContactErrorFormAction(this, reason, t)
) {
    val dialog = alertCompat(
        this,
        trFormat(message, tr(R.string.support_at_app_com)),
        title
    ) {
        positiveButton(android.R.string.ok, ContactButtonClick(onContactClick))
    }.showCompat(feedback.button.contact.key)

    // If showCompat returned no dialog, onDismiss runs at once, so the caller's continuation still
    // happens.
    if (onDismiss != null) {
        if (dialog != null) dialog.setOnDismissListener { onDismiss() }
        else onDismiss()
    }
}

/**
 * Shown after a listed feature is requested. Its single OK button does nothing beyond closing the
 * dialog.
 */
fun Activity.showEmailNotificationsDialog() {
    alertCompatRes(
        this,
        R.string.please_enable_email_notifications_to_be_notified_when_new_features_become_available,
        R.string.thank_you_for_giving_us_feedback
    ) {
        positiveButton(android.R.string.ok) {}
    }.showCompat()
}

/**
 * Works in two passes. Unless skipUpdateCheck is set, it runs checkIfNeedsUpdate with a callback
 * and, when no update is needed, calls itself again with skipUpdateCheck true. The second pass
 * builds the data, picks texts and layout by type and reason, and starts the Maoni form, whose
 * MaoniHandler receives all the gathered values.
 */
fun Activity.showFeedbackFormAppendingData(
    type: Support = Support.LIVE_BUG,
    screenshot: Boolean = false,
    log: File? = null,
    email: String? = null,
    firstName: String? = null,
    skipUpdateCheck: Boolean = false,
    append: ((JSONObject) -> Unit)? = null
) {
    if (!skipUpdateCheck) {
        // The form is only shown once the app is known to be up to date
        toolbarActivity?.showProgressDialog(R.string.loading)

        // Because a callback is given, recommend and inform cases answer true here and lead to the
        // update dialog instead of the form.
        checkIfNeedsUpdate { needsUpdate ->
            toolbarActivity?.dismissProgressDialog()
            if (needsUpdate) {
                alertCompatRes(
                    this,
                    R.string.please_update_to_continue_with_this_action,
                    R.string.you_are_not_using_the_latest_version_of_the_app,
                    FeedbackUpdateDialogLambda(this@showFeedbackFormAppendingData)
                ).showCompat()
            } else {
                showFeedbackFormAppendingData(type, screenshot, log, email, firstName, true, append)
            }
        }
        return
    }

    lifecycleCoroutineScope.launchOnMain {
        val ourAppName = appName()

        val jo = JSONObject()
        // append fills jo first, so the reason and project keys read below can come from the
        // caller.
        append?.invoke(jo)

        val reason = optStringNull("reason", null, jo)?.let {
            // The reason is normalised to lowercase snake case. For example, "Bad PDF!" becomes
            // "bad pdf!", then "bad_pdf!", then "bad_pdf", which selects the bad-PDF issue below.
            it.toLowerCaseUs().replace(' ', '_').replace("[^_a-z0-9]+".toRegex(), "")
        }
        if (reason != null) jo.put("reason", reason)

        // issue picks a string resource for known reasons. For UNHAPPY, the reason itself is
        // looked up as a string resource name, and a lookup that throws is logged and gives null.
        val issue: Int? = when {
            reason == "bad_pdf" -> R.string.report_bad_processing_of_pdf
            reason == "request_new_print_size" -> R.string.we_dont_support_printing_this_size_yet_etc
            type == Support.UNHAPPY -> try {
                reason?.let { resIdByName(it, "string") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                null
            }
            else -> null
        }

        val prefs = userPreferences
        // Only crash reports look for a PDF that was opened and never closed.
        val lastOpenedPath = if (type == Support.CRASH)
            prefs.getString("prefsKeyPdfLastOpenedAndNeverClosed", null)
        else null
        val project = if (lastOpenedPath != null) {
            // The marker is removed before use, so a later crash report does not attach the same
            // file again.
            prefs.remove("prefsKeyPdfLastOpenedAndNeverClosed")

            val url = prefs.getString("prefsKeyUrlForPath_$lastOpenedPath", null)
            if (url != null) {
                // The data gets the URL as returned by hideUrl, while the raw URL goes only to the
                // log.
                jo.put("crashed_pdf", url.hideUrl())
                logInfo("Crashed PDF: $url")
            }

            // Without a stored URL, the path itself is passed as the URL.
            Project.createFromUrl(
                url = url ?: lastOpenedPath,
                prefs = prefs,
                path = lastOpenedPath
            )
        } else null

        // Saving issues skip the pings. For other reasons, the recorded ping timeouts feed the
        // tags that submitFeedback adds.
        if (reason != "saving_issue")
            pingServers()

        val emailLabel = tr(R.string.e_mail)
        val projectConsent = tr(R.string.i_authorize_you_to_check_my_project_to_investigate_this_further)
        val notesToClaim = tr(R.string.notes_to_claim)
        val countryClaimed = tr(R.string.country_claimed_issue)
        val typeOfIssue = tr(R.string.type_of_issue)
        val copyrightClaim = tr(R.string.i_am_claiming_copyright_infringement_as_owner_or_representative)
        val infringementTypes = resources.getStringArray(R.array.infringement_types)
        val claimCountryTypes = resources.getStringArray(R.array.claim_country_types)
        val color = accentColor(this@showFeedbackFormAppendingData)

        // The handler gets the labels, arrays, colour, network status, project and log up front.
        // The e-mail is the given one, otherwise the stored user e-mail.
        val maoniHandler = MaoniHandler(
            type, notesToClaim, countryClaimed, typeOfIssue, copyrightClaim, infringementTypes,
            this@showFeedbackFormAppendingData, claimCountryTypes, false, projectConsent, emailLabel,
            email ?: defaultPrefs(null).getString("user_email"), color, issue,
            getNetworkStatus(this@showFeedbackFormAppendingData), firstName, append, jo, project, prefs, log
        )

        // The second argument is the FileProvider authority for files the form shares.
        val builder = Maoni.Builder(this@showFeedbackFormAppendingData, "com.dorderio.presentations.fileprovider")
        builder.withWindowTitle(tr(
            when {
                // The first matching case wins: crash, then PDF reports, then an issue title when
                // no issue resolved outside feature requests, then the print-size apology. For
                // example, an UNHAPPY report whose reason resolved to a string falls through to
                // send_feedback.
                type == Support.CRASH -> R.string.report_a_crash
                type == Support.COPYRIGHT || issue == R.string.report_bad_processing_of_pdf -> R.string.report_pdf
                type != Support.FEATURE_REQUEST && issue == null -> R.string.report_an_issue
                issue == R.string.we_dont_support_printing_this_size_yet_etc -> R.string.sorry
                else -> R.string.send_feedback
            }
        ))
        // The intro message depends on the type and, for UNHAPPY and the print-size case, on the
        // resolved issue.
        builder.withMessage(when (type) {
            Support.CRASH -> tr(R.string.let_us_know_about_the_last_thing_you_did_before_the_app_crashed_etc)
            Support.UNHAPPY -> when (issue) {
                R.string.make_it_easier_to_use -> tr(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use)
                R.string.make_it_faster -> trFormat(
                    R.string.s_depends_on_your_internet_connection_and_device_speed_etc,
                    tr(R.string.app_name_full)
                )
                R.string.add_more_content -> tr(R.string.we_are_working_around_the_clock_to_offer_you_more_content)
                R.string.report_bad_processing_of_pdf -> tr(R.string.please_explain_what_we_can_do_to_improve_your_experience)
                else ->
                    tr(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use) + "\n" +
                            tr(R.string.what_problems_did_you_experience_q) + "\n" +
                            tr(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
            }
            Support.FEATURE_REQUEST -> tr(
                if (issue == R.string.we_dont_support_printing_this_size_yet_etc) R.string.we_dont_support_printing_this_size_yet_etc
                else R.string.request_a_feature
            )
            Support.COPYRIGHT -> tr(R.string.you_can_report_a_pdf_for_any_reason_etc).fromHtml()
            else ->
                if (issue == R.string.we_dont_support_printing_this_size_yet_etc)
                    tr(R.string.we_dont_support_printing_this_size_yet_etc)
                else
                    tr(R.string.what_problems_did_you_experience_q) + '\n' +
                            tr(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
        })

        builder.withHandler(maoniHandler)

        builder.withFeedbackContentHint(when (type) {
            Support.UNHAPPY -> when (issue) {
                R.string.make_it_easier_to_use -> tr(R.string.it_will_help_if_you_can_tell_us_what_you_found_difficult)
                R.string.add_more_content -> tr(R.string.please_tell_us_what_you_wanted_to_design)
                else -> tr(R.string.please_be_as_specific_as_possible)
            }
            Support.COPYRIGHT -> tr(R.string.requested_action)
            else -> tr(R.string.please_be_as_specific_as_possible)
        })
        builder.withContentErrorMessage(tr(
            if (type == Support.COPYRIGHT) R.string.must_not_be_empty
            else R.string.enter_your_text_here
        ))
        builder.showKeyboardOnStart(true)
        // Log capture in the form is off, and any log file travels through the handler instead.
        builder.withLogsCapturingFeature(false)
        builder.withTheme(R.style.MaoniAppTheme)
        // The project-consent layout appears only when jo names a project or page, or when a
        // crashed project was found.
        builder.withExtraLayout(when {
            type == Support.COPYRIGHT -> R.layout.maoni_copyright
            !jo.has("project_id") && !jo.has("page_id") && !jo.has("page_ids") && project == null ->
                R.layout.maoni_email
            else -> R.layout.maoni_email_and_project_consent
        })
        // Without a screenshot request, screen capture is switched off entirely.
        if (screenshot) {
            builder.withScreenshotHint(tr(R.string.the_screenshot_can_help_us_see_your_problem_in_context_ctd))
            builder.withIncludeScreenshotText(tr(R.string.include_screenshot))
            builder.withTouchToPreviewScreenshotText(tr(R.string.tap_to_edit))
        } else {
            builder.withScreenCapturingFeature(false)
        }

        builder.build().start(this@showFeedbackFormAppendingData)
    }
}

fun Activity.showHelpCenter() {
    startActivity<HelpCenterActivity>("text" to AppInfo.helpCenterText)
}

fun Activity.showRequestFeatureDialog() {
    // "other" must stay last, because choosing the last entry of the filtered list opens the
    // free-text form.
    val allFeatures = listOf(
        R.string.more_templates,
        R.string.gradients,
        R.string.shadows,
        R.string.curved_text,
        R.string.hyperlinks,
        R.string.other
    )

    val features = allFeatures.filter {
        // Features already requested are hidden, keyed by their resource entry name.
        !userPreferences.getBoolean("prefsKeyRequestedFeature_" + resources.getResourceEntryName(it))
    }

    // With at most one entry left there is nothing to choose, so the form opens directly.
    if (features.size < 2) {
        showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
    } else {
        val key: TestKey = feedback.featureList
        val title = tr(R.string.choose_from_one_of_the_options_below_or_write_your_own)
        val dialog = selectorCompat(this, title, features.map { tr(it) }) { index ->
            val feature = resources.getResourceEntryName(features[index])

            Analytics.logEvent("feature_request", mapOf("feature" to feature))

            // The last option lets the user write their own request
            if (index == features.lastIndex)
                showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
            else {
                // A listed feature is flagged so it is hidden next time, and then the user is
                // asked to enable e-mail notifications.
                userPreferences.putBoolean("prefsKeyRequestedFeature_$feature", true)

                showEmailNotificationsDialog()
            }
        }.showCompat()
        // The list view is registered with the test key, and a dialog that was not shown registers
        // null.
        key.set(dialog?.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))
    }
}

/**
 * Works like showContactErrorDialog, but the buttons come from SuggestContactAlertBuilder and the
 * test key is attached to the neutral button.
 */
fun Activity.showSuggestContactDialog(
    reason: String = "android_error",
    title: String = tr(R.string.terrible_failure),
    @StringRes message: Int = R.string.please_try_again_later_or_contact_support_at_s,
    onDismiss: (() -> Unit)? = null,
    onContactClick: () -> Unit = ShowSuggestContactDialogAction(this, reason)
) {
    val dialog = alertCompat(
        this,
        trFormat(message, tr(R.string.support_at_app_com)),
        title,
        SuggestContactAlertBuilder(onContactClick)
    ).showCompat(neutralKey = feedback.button.contact.key)

    // onDismiss runs immediately when no dialog was shown.
    if (onDismiss != null) {
        if (dialog != null) dialog.setOnDismissListener { onDismiss() }
        else onDismiss()
    }
}

/** Recent ping timeouts are added to the ticket as tags. */
private val PING_TIMEOUT = 5.minutes.inWholeMilliseconds

/**
 * Builds ticket params from jo, which must hold comment and name, and sends them to
 * inkive/createticket. submitFeedbackTicket handles the response with every value gathered here.
 */
fun Activity.submitFeedback(
    jo: JSONObject,
    type: Support,
    subject: String,
    email: String,
    log: File?,
    screenshot: File?,
    project: Project?
) {
    val external = defaultPrefs(null).getString("prefsKeyExternalPingUrl", "https://www.google.com")!!
    val internal = defaultPrefs(null).getString("prefsKeyInternalPingUrl", ServerConfig.baseUrl + "status")!!
    // A timeout counts when it was stored less than PING_TIMEOUT (300,000 ms) ago. One 4 minutes
    // old (240,000 ms) adds a tag, while one 6 minutes old does not.
    val timeoutExternal = (System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyLastExternalTimeout")) < PING_TIMEOUT
    val timeoutInternal = (System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyLastInternalTimeout")) < PING_TIMEOUT
    val timeoutWeBrand = (System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyLastWeBrandTimeout")) < PING_TIMEOUT
    val timeoutCloudFront = (System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyLastCloudFrontTimeout")) < PING_TIMEOUT
    val timeoutS3 = (System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyLastS3Timeout")) < PING_TIMEOUT

    val comment = jo.getString("comment")
    val app = appConfigKey
    var reason = optStringNull("reason", null, jo)
    // A saving issue during a recent external timeout is renamed from "saving_issue" to
    // "saving_issue_timeout", both in jo and in the tag list.
    if (reason == "saving_issue" && timeoutExternal) {
        reason = "${reason}_timeout"
        jo.put("reason", reason)
    }
    val userEmail = defaultPrefs(null).getString("user_email")

    val name = jo.getString("name")

    val subscribed = isTeamShared || hasUnlockedMicroApp
    // When isVideoOrSompFlavor is true, only video projects are counted. Otherwise video projects
    // are added to the stored created count when canUseVideoFeatures is true, and the stored count
    // defaults to -1.
    val numProjects =
        if (isVideoOrSompFlavor)
            VideoProject.allProjects.size
        else
            userPreferences.getInt("prefsKeyProjectsCreated", -1) +
                    if (canUseVideoFeatures)
                        VideoProject.allProjects.size
                    else 0

    // The tags are "android", the app key, the reason if any, then one tag per recent timeout. The
    // URL-based pings are named after their host.
    val tags = JSONArray().put("android").put(app).apply {
        reason?.let { put(it) }
        if (timeoutExternal)
            put("timeout_${external.urlHost}")
        if (timeoutInternal)
            put("timeout_${internal.urlHost}")
        if (timeoutWeBrand)
            put("timeout_${ServerConfig.pingUrl.urlHost}")
        if (timeoutCloudFront)
            put("timeout_CloudFront")
        if (timeoutS3)
            put("timeout_S3")
    }

    val joParams = JSONObject()
        .put("comment", comment)
        .put("email", email)
        .put("name", if (name.isEmpty()) email else name)
        .put("subject", subject)
        .put("tags", tags)
        .put("app", app)
        .put("reason", reason)
        .put("subscribed", subscribed)
        .put("type", type.toLowerCaseString())
    // A count of -1 or less is sent as "unknown". Otherwise, for example, a stored count of 4 plus
    // 3 video projects sends 7.
    if (numProjects > -1)
        joParams.put("projects", numProjects)
    else
        joParams.put("projects", "unknown")

    Analytics.logEvent(
        "Send feedback",
        mapOf("app" to app, "type" to type.toLowerCaseString())
    )

    // The application context and its scope are used for both the request and
    // submitFeedbackTicket.
    val appContext = applicationContext
    val scope = appContext.lifecycleCoroutineScope
    FirestarterK<JSONObject>(
        scope,
        "inkive/createticket",
        joParams.toRequestBody(),
        doNotAppendCredentials = isNotLoggedIn
    ) { response ->
        appContext.submitFeedbackTicket(
            scope, subscribed, type, jo, email, userEmail, screenshot, log, project,
            timeoutExternal, external, timeoutInternal, internal, timeoutWeBrand, timeoutCloudFront, timeoutS3,
            response, appContext, joParams, subject, comment
        )
    }
}

/**
 * Adds [note] to the ticket with [ticketId] and sends the ticket link to Sentry. Falls back to [fallbackSubmit]
 * when there is no ticket or the note can't be added.
 */
fun Context.submitNote(
    ticketId: String?,
    joData: JSONObject,
    joParams: JSONObject,
    note: String,
    type: Support,
    subject: String? = null,
    comment: String? = null,
    sendFallbackToPremium: Boolean = false
) {
    if (ticketId != null) {
        // The ticket URL format comes from the help_center section of the launch data, else from a
        // built-in default, and %s is replaced by the ticket id.
        val ticketUrlFormat = Dorderio.launchData?.optJSONObject("help_center")
            ?.let { optStringNull("ticket_url_android", null, it) }
            ?: "https://app-eu1.hubspot.com/contacts/PORTAL_ID/ticket/%s"
        val ticketUrl = ticketUrlFormat.format(ticketId)
        // This sends the URL to Sentry and empties the stored IDs, so a later fallbackSubmit
        // reaches only IDs stored after this point.
        val sentToSentry = sendFeedbackToSentry(ticketUrl, joParams)

        // An empty id, as from a 204 ticket response, has no ticket to annotate.
        if (ticketId.isNotEmpty()) {
            val joNoteParams = JSONObject().put("ticket_id", ticketId).put("note", note)
            FirestarterK<Any>(
                endpoint = "inkive/addticketnote",
                params = joNoteParams.toRequestBody(),
                doNotAppendCredentials = isNotLoggedIn
            ) { response ->
                if (response.code >= 300) {
                    report(Exception("Failed to submit ticket note: ${response.code}"))
                    // A note in the form "FALLBACK key: value" goes into the params instead
                    if (note.startsWith("FALLBACK ")) {
                        // For example, "FALLBACK upload: timed out" puts key "upload" with value
                        // "timed out". The key ends at the first colon, and the value starts after
                        // the first ": ".
                        joParams.put(
                            note.substringAfter("FALLBACK ").substringBefore(':'),
                            note.substringAfter(": ")
                        )
                    }
                    // The ticket id goes into the data so the fallback report records which ticket
                    // it belongs to.
                    joData.put("ticket_id", ticketId)
                    fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
                }
            }
        } else if (!sentToSentry) {
            // With no ticket and no Sentry IDs, nothing has recorded the report yet, so it goes to
            // the fallback.
            fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
        }
    } else {
        // A null ticket id goes straight to the fallback.
        fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
    }
}
