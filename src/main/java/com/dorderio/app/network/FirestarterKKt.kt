/*
 * Helpers for network failures. They record timestamps for timed-out hosts, map I/O exceptions to
 * pseudo HTTP statuses, and HTML-escape bodies for error reports. They also re-probe a failed
 * CloudFront URL against its S3 fallback before reporting it, and sign in again silently with
 * stored credentials. Shared top-level state links the two long flows. silentSignInLatch is
 * replaced under silentSignInLock and counted down on every exit from the sign-in, so awaiting
 * code can block until it ends. cloudFrontReportInProgress keeps only one probe series running.
 * The sign-in blocks on token recovery and the login request, so it runs off the main thread.
 */
package com.dorderio.app.network

import kotlinx.coroutines.runBlocking
import android.content.Context
import android.text.TextUtils
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.cookieParameters
import com.dorderio.app.utilities.getActiveCompanyIdLong as currentCompanyId
import com.dorderio.app.utilities.facebookSilentSignIn
import com.dorderio.app.utilities.fetchCompanyByUrlName
import com.dorderio.app.utilities.fetchTeams
import com.dorderio.app.utilities.formattedForDisplay
import com.dorderio.app.utilities.hasActiveCompany
import com.dorderio.app.utilities.hasCompanyDetails
import com.dorderio.app.utilities.isCompanyAccount
import com.dorderio.app.utilities.oneSignalId
import com.dorderio.app.utilities.pushToken
import com.dorderio.app.utilities.requiresCompanyCheck
import com.dorderio.app.utilities.setCookies as saveCookies
import com.dorderio.app.utilities.storedPassword
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.log
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.report
import com.dorderio.core.util.reportWarning
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import com.dorderio.app.ServerConfig as ServerUrls
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.countryCode
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import java.io.IOException
import java.net.UnknownHostException
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException

var silentSignInTimeoutFlag = false
var silentSignInLock = Object()
/**
 * A zero count means awaiting it returns at once until a sign-in installs a count-one latch.
 */
var silentSignInLatch = CountDownLatch(0)

var silentSignInStartTime = 0L

/**
 * Written only after a silent sign-in succeeds.
 */
var lastSilentSignInTime = 0L

/**
 * Stores the current time under a preference key chosen by the host the string contains or starts
 * with. Internal hosts are tested before the brand host. Prefixes such as "//static." match
 * scheme-less URLs. When nothing matches, it evaluates to false without writing.
 */
fun String.checkTimeouts() =
    when {
        contains(ServerUrls.stagingHost()) || contains(ServerUrls.devHost()) || contains(ServerUrls.apiBaseUrl()) ->
            prefs(null).putLong("prefsKeyLastInternalTimeout", System.currentTimeMillis())
        contains(ServerUrls.brandHost()) ->
            prefs(null).putLong("prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
        startsWith("//static.") ->
            prefs(null).putLong("prefsKeyLastCloudFrontTimeout", System.currentTimeMillis())
        startsWith("//s3.") || startsWith("//virginia") || startsWith("//singapore") ->
            prefs(null).putLong("prefsKeyLastS3Timeout", System.currentTimeMillis())
        else -> false
    }

fun formatAsPreHtml(any: Any?): String =
    any.toString().formattedForDisplay.surroundHtmlByPreTag()

/**
 * Escapes only when both '<' and '>' are present, e.g. "a<b>" becomes "<pre>a&lt;b&gt;</pre>"; if
 * escaping throws, the raw text is wrapped in xmp instead.
 */
fun String.surroundHtmlByPreTag(): String =
    if (contains('<') && contains('>'))
        try {
            "<pre>${TextUtils.htmlEncode(this)}</pre>"
        } catch (e: Throwable) {
            e.report()
            "<xmp>$this</xmp>"
        }
    else
        this

/**
 * Order matters: message prefixes win over types, and SSLKeyException and
 * SSLPeerUnverifiedException are SSLException subclasses, so they must be tested before the
 * general SSL case. Anything unmatched counts as a timeout (598).
 */
fun IOException.unofficialHttpStatus() =
    when {
        message?.startsWith("read ", true) == true             -> 598 // socket timeout
        message?.startsWith("connect", true) == true ||
            this is UnknownHostException -> 599 // unknown host
        this is SSLKeyException || this is SSLPeerUnverifiedException
            -> 526 // SSL handshake failure
        this is SSLException
            -> 525 // SSL failure
        else
            -> 598
    }

/**
 * Set before the first probe is enqueued; cleared when the probe series ends or proves a false
 * alarm.
 */
var cloudFrontReportInProgress = false

/**
 * Re-tests the failed CloudFront URL and the working S3 URL in up to three rounds. It reports only
 * if CloudFront keeps failing while S3 keeps succeeding in every round.
 */
fun reproduceAndReportCloudFrontFallback(context: Context?, failedCloudFrontUrl: String, successfulFallbackS3Url: String) {
    if (cloudFrontReportInProgress)
        return

    val oneDayInMillis = TimeUnit.DAYS.toMillis(1L)

    val lastReportTime = prefs(null).getLong("prefsKeyLastCloudFrontConnectivityReport")

    // The timestamp is written only after an actual report, so false alarms do not start the
    // one-day quiet period.
    if (System.currentTimeMillis() - lastReportTime < oneDayInMillis)
        return

    val countryCode = context?.countryCode ?: appLocale().country

    val logs = StringBuilder("Connection to CloudFront timed out, but connecting to and reading from S3 successful: $failedCloudFrontUrl failed, fallback $successfulFallbackS3Url successful")

    var waiting = 6 // three rounds, each retrying both CloudFront and S3
    var falseAlarm = false

    // Counts down one slot per callback under the logs lock. With waiting at 6, the first callback
    // of round one leaves 5, which is odd, so it returns false. The second leaves 4, which is
    // even, so it returns true and its caller starts round two. At 0 it reports, unless a callback
    // passed null, which marks a false alarm and stops further rounds.
    fun keepReproducingOrFinish(reproducedBehaviourLog: String?): Boolean {
        val remaining = synchronized(logs) {
            if (reproducedBehaviourLog != null)
                logs.append(" --- $reproducedBehaviourLog")
            else
                falseAlarm = true

            --waiting
        }

        if (remaining == 0 && !falseAlarm) {
            Exception(logs.toString()).report()
            Analytics.logEvent("Broken CloudFront connectivity",  mapOf("country" to countryCode, "timezone" to TimeZone.getDefault().id))
            prefs(null).putLong("prefsKeyLastCloudFrontConnectivityReport", System.currentTimeMillis())
        }

        // The flag is cleared on either ending, so a later fallback can start a new probe.
        if (remaining == 0 || falseAlarm)
            cloudFrontReportInProgress = false

        return when {
            falseAlarm -> false // Was just a temporary CloudFront hiccup
            remaining > 0 && remaining % 2 == 0 -> true // Both checks of this round have reported, start the next one
            else -> false
        }
    }

    // Enqueues both probes at once. Only the callback that completes a round, by returning true,
    // re-enters here, so each round adds exactly two pending callbacks.
    fun reproduceAndReport() {
        FirestarterK.client.newCall(Request.Builder().url(failedCloudFrontUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Exception("CloudFront connection to $failedCloudFrontUrl still failing", e).reportWarning()
                if (keepReproducingOrFinish("CloudFront connection failed again at ${DateSerialization.log.format(Date(System.currentTimeMillis()))} UTC"))
                    reproduceAndReport()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                log("CloudFront connection to $failedCloudFrontUrl successful, false alarm")
                // A successful CloudFront response ends the series, so the return value is not
                // needed.
                keepReproducingOrFinish(null)
            }
        })

        FirestarterK.client.newCall(Request.Builder().url(successfulFallbackS3Url).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log("S3 read from $successfulFallbackS3Url failed, false alarm")
                keepReproducingOrFinish(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                Exception("S3 read from $successfulFallbackS3Url still successful").reportWarning()
                if (keepReproducingOrFinish("S3 read successful again at ${DateSerialization.log.format(Date(System.currentTimeMillis()))} UTC"))
                    reproduceAndReport()
            }
        })
    }

    // This is set before the requests are enqueued, and the callbacks run asynchronously.
    cloudFrontReportInProgress = true

    reproduceAndReport()
}

/**
 * Blocks while it recovers a provider token and logs in again. Returns true only when the login
 * succeeded and any required company check passed. Every return path counts down the latch
 * installed here.
 */
fun Context.silentSignInWithStoredCredentials(failedEndpoint: String): Boolean {
    "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014  SILENT SIGN IN  \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014".logInfo()

    // The latch is replaced under the lock so a concurrent reader never sees a half-swapped latch.
    synchronized(silentSignInLock) {
        silentSignInLatch = CountDownLatch(1)
    }
    log("Silent sign in start for $failedEndpoint")

    silentSignInStartTime = System.currentTimeMillis()

    var signedIn = false
    val googleToken = prefs(null).getString("userProfileKeyGoogleToken")
    val facebookToken = prefs(null).getString("userProfileKeyFacebookToken")
    val authId = prefs(null).getString("auth_id")
    val userEmail = prefs(null).getString("user_email")
    val password = storedPassword()

    // Device push identifiers are added only when present.
    val loginParams = cookieParameters().apply {
        oneSignalId()?.let { put("onesignal", it) }
        pushToken()?.let { put("push_token", it) }
    }

    // Credentials are tried in priority order: a stored Google token, then a Facebook token, then
    // a stored password; flow labels the chosen path for analytics.
    val (flow, requestBody) = when {
        googleToken.isNotEmpty() -> {
            // The stored Google token only selects this path; a freshly recovered token replaces
            // it in preferences before login.
            val recoveredGoogleToken = GoogleAuthentication.silentSignInBlocking(this)

            if (recoveredGoogleToken == null) {
                silentSignInLatch.countDown()
                log("Google silent sign in end for $failedEndpoint")

                return false
            }

            prefs(null).putString("userProfileKeyGoogleToken", recoveredGoogleToken)

            "g" to loginParams.apply {
                put("auth_type", "google")
                put("auth_token", recoveredGoogleToken)

                if (authId.isNotEmpty())
                    put("auth_id", authId)

                if (userEmail.isNotEmpty())
                    put("email", userEmail)
            }
        }
        facebookToken.isNotEmpty() -> {
            // Use Facebook SDK
            val recoveredFacebookToken = runBlocking { facebookSilentSignIn() }

            if (recoveredFacebookToken == null) {
                silentSignInLatch.countDown()
                log("Google silent sign in end for $failedEndpoint")

                return false
            }

            prefs(null).putString("userProfileKeyFacebookToken", recoveredFacebookToken)

            "fb" to loginParams.apply {
                put("auth_type", "facebook")
                put("auth_token", recoveredFacebookToken)

                if (authId.isNotEmpty())
                    put("auth_id", authId)

                if (userEmail.isNotEmpty())
                    put("email", userEmail)
            }
        }
        // The email path sends userEmail even when it is empty.
        password.isNotEmpty() -> {
            "email" to loginParams.apply {
                put("email", userEmail)
                put("password", password)
            }
        }
        else -> {
            // Without any credentials, the latch is released and the missing data is reported
            // before failing.
            silentSignInLatch.countDown()
            Exception("User has no authentication data, endpoint $failedEndpoint").report()
            return false
        }
    }

    // Captured before login, which may change the active company, so membership can be checked
    // against the company the user had.
    val activeCompanyId = currentCompanyId()

    FirestarterK<Any>(
            Dorderio.appScope,
            "business/users/login",
            requestBody.toRequestBody(),
            ServerUrls.apiBaseUrl(),
            true,
            ignore403 = true) {
        // Only a 200 with a body counts as a login; login() stores the session without fetching a
        // new push token.
        if (it.result != null && it.status == 200) {
            login(it.result as JSONObject, retrievePushTokenFlag = false)

            // Sign-in succeeds at once unless a company check is required, or a company account
            // still lacks company details.
            if (!requiresCompanyCheck() && (!isCompanyAccount() || hasCompanyDetails()))
                signedIn = true
            else
                fetchCompanyByUrlName(true) { success, status, companies ->
                    signedIn = success

                    if (success && hasActiveCompany())
                        // A null company list is treated like a list without the active company,
                        // so sign-in fails.
                        if (companies?.none { it.companyId == activeCompanyId } ?: true) {
                            signedIn = false
                            Analytics.logMessage("Silent sign in worked, but user is not part of company $activeCompanyId ID anymore", "#FFC300")
                            return@fetchCompanyByUrlName
                        }

                    if (success) {
                        if (hasActiveCompany())
                            fetchTeams(silent = true)
                    } else if (!status.isConnectivityError)
                        Exception("Silent sign in worked but company fetch failed with status: $status").report()
                }

            "signedIn: $signedIn".logInfo()
        }

        Analytics.trackSilentSignIn(flow, signedIn)
    }

    // Cookies and the sign-in time are saved only on success.
    if (signedIn) {
        saveCookies()
        lastSilentSignInTime = System.currentTimeMillis()
    }

    silentSignInLatch.countDown()
    log("Silent sign in end for $failedEndpoint")

    // The push subscription is registered after the latch is released, so awaiting code is no
    // longer held up by it.
    if (signedIn)
        Event("cmdRegisterPushSubscription").send(0L)

    return signedIn
}

/**
 * The handshake-failure status 526 is not counted here.
 */
val Int.isConnectivityError get() =
    this == 598 ||
    this == 599 ||
    this == 525
