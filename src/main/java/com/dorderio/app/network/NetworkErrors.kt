package com.dorderio.app.network

import android.app.Activity
import android.content.Context
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.core.util.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import javax.net.ssl.SSLException

/**
 * Turns transport failures into status codes, tells those codes apart, and holds the shared state
 * of error handling: the silent sign-in lock, the ban after a 429, and the flags that keep error
 * dialogs from piling up.
 */
object NetworkErrors {

    /** Synthetic status codes for failures that never reached the server. */
    /** The call was cancelled (OkHttp's Call.cancel(): an IOException "Canceled"). */
    const val CODE_CANCELED = 595
    const val CODE_SSL = 596
    const val CODE_TIMEOUT = 597
    const val CODE_NO_CONNECTION = 598
    const val CODE_CONNECTION_FAILED = 599
    const val CODE_UNEXPECTED = 999

    enum class ErrorType { TIMEOUT, NO_CONNECTION, CONNECTION_FAILED, SSL, OTHER }

    fun errorTypeOf(e: Throwable): ErrorType = when (e) {
        is SocketTimeoutException -> ErrorType.TIMEOUT
        is UnknownHostException -> ErrorType.NO_CONNECTION
        is SSLException -> ErrorType.SSL
        is ConnectException, is NoRouteToHostException, is SocketException -> ErrorType.CONNECTION_FAILED
        // OkHttp's call timeout interrupts the call
        is InterruptedIOException -> ErrorType.TIMEOUT
        else -> ErrorType.OTHER
    }

    fun errorCodeFor(e: IOException): Int = if (isCancellation(e)) CODE_CANCELED else when (errorTypeOf(e)) {
        ErrorType.TIMEOUT -> CODE_TIMEOUT
        ErrorType.NO_CONNECTION -> CODE_NO_CONNECTION
        ErrorType.CONNECTION_FAILED -> CODE_CONNECTION_FAILED
        ErrorType.SSL -> CODE_SSL
        ErrorType.OTHER -> CODE_UNEXPECTED
    }

    fun isTimeout(code: Int) = code == CODE_TIMEOUT || code == 408 || code == 504

    fun isNoConnection(code: Int) = code == CODE_NO_CONNECTION

    /** OkHttp fails a cancelled call with an IOException whose message is "Canceled". */
    fun isCancellation(e: IOException) = e.message == "Canceled"

    fun isCanceled(code: Int) = code == CODE_CANCELED

    /** The request did not reach the server, or its answer did not come back. */
    fun isConnectionError(code: Int) =
        code == CODE_TIMEOUT || code == CODE_NO_CONNECTION || code == CODE_CONNECTION_FAILED || code == CODE_SSL

    fun isNetworkError(code: Int) = isConnectionError(code) || isTimeout(code)

    fun isConnectionFailure(type: ErrorType) = type != ErrorType.OTHER

    /** The server answered, whatever the answer was. */
    fun isServerReachable(code: Int) = code in 100..599 && !isNetworkError(code) && !isCanceled(code)

    //region Describing results for logs and messages

    private const val LOG_LIMIT = 1000

    fun truncateForLog(text: String?): String =
        if (text == null) "null" else if (text.length > LOG_LIMIT) text.take(LOG_LIMIT) + "…" else text

    fun toLogString(result: Any?): String = truncateForLog(
        when (result) {
            is JSONObject -> result.toString()
            is JSONArray -> result.toString()
            else -> result?.toString()
        }
    )

    /** The server's own error message in a result, if it has one. */
    fun toMessage(result: Any?): String? {
        val jo = when (result) {
            is JSONObject -> result
            is String -> runCatching { JSONObject(result) }.getOrNull()
            else -> null
        } ?: return null
        for (key in arrayOf("message", "error", "detail", "error_description")) {
            val value = jo.opt(key)
            if (value is String && value.isNotEmpty()) return value
            if (value is JSONObject) toMessage(value)?.let { return it }
        }
        return null
    }

    fun message(result: Any?): String = toMessage(result) ?: toLogString(result)

    /** A status code or a result, described for a log line. */
    fun describe(result: Any?): String = when (result) {
        is Int -> when {
            isTimeout(result) -> "timeout ($result)"
            isNoConnection(result) -> "no connection ($result)"
            isConnectionError(result) -> "connection failed ($result)"
            else -> "status $result"
        }
        else -> message(result)
    }

    //endregion

    //region Silent sign-in after a 403

    /** Held while a silent sign-in runs; calls wait for it before they are sent. */
    val silentSignInMutex = Mutex()

    /** Set when calls must not wait for a silent sign-in (during sign-in itself). */
    @Volatile
    var skipSilentSignInWait = false

    /** When the first 403 of the current session came back. */
    @Volatile
    var firstForbiddenTime = Long.MAX_VALUE

    /** When the last silent sign-in finished successfully. */
    val lastSilentSignInTime: Long get() = com.dorderio.app.network.lastSilentSignInTime

    /** The last time a sign-in was refused. */
    @Volatile
    var lastAuthFailureTime = 0L

    fun isSilentSignInInProgress() = silentSignInMutex.isLocked

    /** The silent sign-in as a running task. */
    object SilentSignIn {
        fun isRunning() = silentSignInMutex.isLocked
    }

    val silentSignIn = SilentSignIn

    /**
     * Signs in again with the stored credentials after [endpoint] returned 403. Returns whether
     * that worked and the workspace the user was in.
     */
    suspend fun silentSignIn(endpoint: String, context: Context, skipWait: Boolean): Pair<Boolean, Company?> {
        if (firstForbiddenTime == Long.MAX_VALUE)
            firstForbiddenTime = System.currentTimeMillis()
        val company = getActiveCompany()
        val signedIn = silentSignInMutex.withLock {
            val previous = skipSilentSignInWait
            skipSilentSignInWait = skipWait || previous
            try {
                withContext(Dispatchers.IO) { context.silentSignInWithStoredCredentials(endpoint) }
            } finally {
                skipSilentSignInWait = previous
            }
        }
        if (!signedIn)
            lastAuthFailureTime = System.currentTimeMillis()
        return Pair(signedIn, company)
    }

    //endregion

    //region Rate limit

    private val rateLimitMutex = Mutex()

    @Volatile
    private var banned = false

    fun rateLimitMutex() = rateLimitMutex

    fun isBanned() = banned

    fun setBanned() {
        banned = true
    }

    //endregion

    //region Error dialogs and status checks

    /** A status check of the server is running. */
    @Volatile
    var checkingServerStatus = false

    /** Error messages are shown to the user. */
    @Volatile
    var showErrors = true

    /** Error messages are held back for now (e.g. while the app restarts). */
    @Volatile
    var suppressed = false

    /** The login failure message was already shown since the last sign-in. */
    @Volatile
    var loginFailureShown = false

    /** The user is recovering an account (password reset link); errors lead back to it. */
    @Volatile
    var inRecoveryFlow = false

    var isRecoveryFlow: Boolean
        get() = inRecoveryFlow
        set(value) {
            inRecoveryFlow = value
        }

    /** The last time a network error was shown to the user. */
    @Volatile
    var lastUserError = 0L

    //endregion

    //region Failed hosts

    private val failedUrls: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    fun reportTimeout(host: String) {
        Logger2.warn("Timeout for host $host")
    }

    fun registerFailedUrl(url: String) {
        if (failedUrls.add(url))
            Logger2.warn("Connection failed for $url")
    }

    /** A [url] that could not be reached (see [registerFailedUrl]). */
    fun report(url: String) = registerFailedUrl(url)

    fun reportImageFallback(activity: Activity?, url: String?, urlFallback: String?) {
        Logger2.warn("Image loaded from fallback $urlFallback after $url failed")
    }

    /**
     * A call that failed on its host succeeded on the mirror. Users in countries under the GDPR
     * are reported, since the mirror is outside the EU.
     */
    fun checkGdpr(countryCode: String?, originalUrl: String, mirrorUrl: String) {
        if (countryCode != null && countryCode.uppercase() in gdprCountries)
            Logger2.reportException(Exception("Request for $originalUrl from $countryCode served by mirror $mirrorUrl"))
    }

    private val gdprCountries = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"
    )

    //endregion
}
