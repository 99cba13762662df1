/*
 * Implements the app's HTTP client on OkHttp. Each endpoint method picks a path and host and calls
 * execute, which can append device details and then hands off to callEndpoint. callEndpoint builds
 * the request, waits for any silent sign-in that is running, and runs executeRequest.
 * executeRequest applies headers through applyHeaders, runs the call through executeCall and acts
 * on the status: 429 marks a ban, 403 may trigger a silent sign-in and a recursive retry, a
 * timeout on the assets host retries on the fallback host, and 5xx on API hosts starts a server
 * status check. Failures become synthetic Response objects from errorResponse, so callers always
 * get a status code. Shared state (the sign-in mutex and timestamps, the ban flag,
 * checkingServerStatus) lives in NetworkErrors, and batchApiRequestBody packs several calls into
 * one POST to the batch endpoint.
 */
package com.dorderio.app.network

import android.content.Context
import android.net.Uri
import android.os.Build
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ServerStatus
import com.dorderio.app.model.Industry
import com.dorderio.app.model.Project
import com.dorderio.app.ui.GlobalErrorHandler
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.appFlavour
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.deviceLocale
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.silentSignInUnavailable
import com.dorderio.app.utilities.simCountryCode
import com.dorderio.app.utilities.userAgent
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userLanguage
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.localeCode
import com.dorderio.core.util.optStringOrNull
import com.dorderio.presentations.R
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toProject
import com.dorderio.core.util.asJsonBody
import com.dorderio.core.util.jsonContentType
import com.dorderio.core.util.serialize
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.toLocaleCode
import kotlin.Result

/**
 * ctx supplies the SIM country for the GDPR check and is used for silent sign-in and log-out.
 * errorHandler receives ban and server-status notifications. All network I/O goes through
 * httpClient synchronously on the chosen dispatcher.
 */
class ApiImpl(
    val ctx: Context,
    val dispatchers: AppDispatchers,
    val httpClient: OkHttpClient,
    val errorHandler: GlobalErrorHandler,
) : ApiClient {

    /**
     * Relative path of the status page on the assets host. applyHeaders leaves this path out of
     * FORCE_NETWORK, and executeRequest never starts a status check for it, so a failing status
     * fetch cannot start another check.
     */
    val statusPageEndpoint = "apps/status/statuspage.json"

    /**
     * Runs on the given dispatcher, or on IO when none is given. The result is the final redirect
     * URL when grabRedirectUrl is set, otherwise the raw text when readAsText is set, otherwise
     * the parsed JSON value. T is an unchecked cast, so the caller must ask for the type the
     * endpoint really returns.
     */
    override suspend fun <T> execute(
        endPoint: String,
        body: RequestBody?,
        httpHost: String,
        ignoreTemporaryLogout: Boolean,
        methodType: MethodType,
        readErrorBody: Boolean,
        isFreeCall: Boolean,
        extendedTimeouts: Boolean,
        skipSilentSignInCheck: Boolean,
        listener: ((Request.Builder) -> Unit)?,
        dispatcher: CoroutineDispatcher?,
        addDeviceDetails: Boolean,
        readAsText: Boolean,
        grabRedirectUrl: Boolean
    ): ApiResponse<T> = withContext(dispatcher ?: dispatchers.io) {
        // The device details go into the query, with the keys the usage events give them.
        val path = if (addDeviceDetails) {
            // For example, "projects/1" becomes "projects/1?platform=android&platform_version=…",
            // while "a?x=1" gets "&platform=android…". Each device value is URI-encoded so spaces
            // or slashes in the model name cannot break the query.
            endPoint + (if ('?' in endPoint) "&" else "?") + "platform=android" +
                    "&platform_version=" + Uri.encode(Build.VERSION.RELEASE) +
                    "&make=" + Uri.encode(Build.MANUFACTURER) + "&model=" + Uri.encode(Build.MODEL)
        } else endPoint
        // Errors are handled inside callEndpoint, a failed call still yields a response
        val (result, response) = callEndpoint(
            body,
            methodType,
            httpHost,
            path,
            listener,
            ignoreTemporaryLogout,
            readErrorBody,
            isFreeCall,
            extendedTimeouts,
            null,
            skipSilentSignInCheck
        )
        // JSONTokener.nextValue can return a JSONObject, JSONArray, String, number, Boolean or
        // JSONObject.NULL. A body that fails to parse, including an empty one, becomes a null
        // result instead of an exception, and the status code is kept.
        toApiResponse<T>(
            when {
                // OkHttp follows the redirects; the request of the last response is where it ended.
                grabRedirectUrl -> response.request.url
                // Raw text is passed through unparsed; it is null when executeRequest did not read
                // the body, for example on a failed call without readErrorBody.
                readAsText -> result
                else -> result?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }
            },
            methodType,
            httpHost,
            path,
            response
        )
    }

    /**
     * Logs the call and wraps the already-parsed result with the response's status code. A cast
     * failure or a malformed-data exception is reported and turned into a null result with the
     * same code. Any other throwable is reported and rethrown.
     */
    fun <T> toApiResponse(
        result: Any?,
        methodType: MethodType,
        httpHost: String,
        endPoint: String,
        response: Response
    ): ApiResponse<T> {
        val code = response.code
        // Logs, for example, "200 GET: host/path". A non-2xx response also gets the body summary
        // in angle brackets, so failed calls show their error body in the debug log.
        Analytics.debugLog(
            "$code $methodType: $httpHost$endPoint" +
                    if (response.isSuccessful) "" else " <${NetworkErrors.toLogString(result)}>",
            "#4CAF50"
        )
        return try {
            @Suppress("UNCHECKED_CAST")
            ApiResponse(result as T?, code)
        } catch (e: CancellationException) {
            // The CancellationException imported here is the same class coroutines use, so
            // coroutine cancellation passes through instead of becoming an empty response.
            throw e
        } catch (e: Throwable) {
            // Building the log summary can itself throw on an odd result. It then falls back to
            // "Invalid result" so the original failure still gets reported.
            val body = try {
                NetworkErrors.toLogString(result)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                Logger2.logThrowable(6, t)
                "Invalid result"
            }
            // Every non-cancellation failure is reported with endpoint, method and body before
            // deciding whether to swallow it.
            Logger2.reportException(Exception("$endPoint $methodType: $body", e))
            // Only malformed results are turned into an empty response, anything else propagates
            if (e !is ClassCastException && e !is NullPointerException && e !is JsonSyntaxException
                && e !is JSONException && e !is JSONRuntimeException
            ) throw e
            // The caller gets a null result but still sees the HTTP status, so it can tell a
            // malformed 200 from a failed call.
            ApiResponse(null, code)
        }
    }

    /**
     * The default header logic runs only when no onRequestCreation callback is given. invoke
     * returns Unit, which is non-null, so the elvis branch is skipped whenever a callback exists.
     * User-Agent, timeouts_factor and Authorization below are applied in both cases.
     */
    fun applyHeaders(
        b: Request.Builder,
        onRequestCreation: ((Request.Builder) -> Unit)?,
        method: MethodType,
        httpHost: String,
        cachedEndpoint: String,
        ignoreTemporaryLogout: Boolean,
        skipSilentSignInCheck: Boolean
    ) {
        // The token and hash are read once so the Cookie and the Authorization header carry the
        // same pair.
        val user = userToken
        val pass = userHash
        onRequestCreation?.invoke(b) ?: when {
            // Assets-host requests bypass the HTTP cache, except the status page. That page falls
            // through to the credential-free cookie branch.
            httpHost == ServerConfig.assetsHost() && !cachedEndpoint.contains(statusPageEndpoint) ->
                b.cacheControl(CacheControl.FORCE_NETWORK)
            // Requests to the Google APIs host get a Referrer header set to the web host and no
            // cookie at all.
            httpHost == ServerConfig.googleApisUrl ->
                b.addHeader("Referrer", ServerConfig.webHost())
            // The only cookie with credentials. It applies to any host other than the two assets
            // hosts, unless ignoreTemporaryLogout is set. For example: "mobile=android;
            // user_token=T; user_hash=H; ver=…; locale=…; app_name=A; flavour=F".
            !ignoreTemporaryLogout && httpHost != ServerConfig.assetsHost() && httpHost != ServerConfig.assetsFallbackHost() -> {
                val p = locale
                val ver = "5.1.9"
                // An empty flavour produces no "flavour=" entry and no trailing "; " separator.
                val flavour = appFlavour.takeIf { it.isNotEmpty() }?.let { "flavour=$it" } ?: ""
                val cookieAppName = appName
                val cookies =
                    "mobile=android; user_token=$user; user_hash=$pass; ver=$ver; " +
                            "locale=${p.localeCode()}; " +
                            "app_name=" + cookieAppName +
                            flavour.takeIf { it.isNotEmpty() }?.let { "; $it" }.orEmpty()
                b.addHeader("Cookie", cookies)
            }
            else -> {
                // Used for the status page, the assets fallback host and any call that ignores the
                // temporary logout. It sends the same version, locale, app name and flavour, but
                // no mobile marker or credentials.
                val ver = "5.1.9"
                val flavour = appFlavour.takeIf { it.isNotEmpty() }?.let { "flavour=$it" } ?: ""
                val p = locale
                val cookieAppName = appName
                val cookies =
                    "ver=$ver; " +
                            "locale=${p.localeCode()}; " +
                            "app_name=" + cookieAppName +
                            flavour.takeIf { it.isNotEmpty() }?.let { "; $it" }.orEmpty()
                b.addHeader("Cookie", cookies)
            }
        }
        // The User-Agent is replaced only on the main API host. Other hosts keep whatever the
        // callback or OkHttp sets.
        if (httpHost == ServerConfig.apiHost())
            b.header("User-Agent", userAgent)

        // executeRequest passes its extendedTimeouts flag into this parameter, so extended-timeout
        // calls send a factor of 2 and all others send 1.
        val factor = if (skipSilentSignInCheck) 2 else 1
        b.header("timeouts_factor", "$factor")

        // The AI backend host that also receives Basic auth switches with
        // ServerConfig.isProduction.
        val urlForAuthAI = if (ServerConfig.isProduction) "https://ai-backend.brand.example/" else "https://ai-backend.staging.example/"
        // Hosts are compared as exact strings, so a host must match the configured value including
        // any trailing slash. Basic auth is sent only when the token and hash are both non-empty
        // and the call does not ignore the temporary logout.
        if (httpHost in sequenceOf(urlForAuthAI, ServerConfig.apiHost(), ServerConfig.webHost(), ServerConfig.extraApiHost()) && user.isNotEmpty() && pass.isNotEmpty() && !ignoreTemporaryLogout) {
            b.header("Authorization", Credentials.basic(user, pass, StandardCharsets.ISO_8859_1))
            b.build()
            Logger2.verbose("INTERCEPT BASIC AUTH $b $cachedEndpoint $method")
        }
    }

    /**
     * Returns the body text paired with a Response that is never null. The text is null when the
     * body was not read or reading failed. Retries after a 403 or a timeout call this function
     * recursively, and their pair replaces the current one. A non-null gdprUrl enables the GDPR
     * check after a successful response.
     */
    suspend fun callEndpoint(
        body: RequestBody?,
        methodType: MethodType,
        httpHost: String,
        endPoint: String,
        listener: ((Request.Builder) -> Unit)?,
        ignoreTemporaryLogout: Boolean,
        readErrorBody: Boolean,
        isFreeCall: Boolean,
        extendedTimeouts: Boolean,
        gdprUrl: String?,
        skipSilentSignInCheck: Boolean = false
    ): Pair<String?, Response> {
        // host is mutable because the timeout path switches it to the fallback host before
        // retrying.
        var host = httpHost

        // Waits until a silent sign-in that holds the mutex finishes, so the request goes out with
        // refreshed credentials. Acquiring and releasing the lock with an empty body is only a
        // wait. Free calls, calls that ignore the temporary logout, and calls made while the
        // global skip flag is set never wait.
        suspend fun waitForSilentLoginIfInProgress(skipSilentSignIn: Boolean) {
            if (ignoreTemporaryLogout || isFreeCall || skipSilentSignIn || NetworkErrors.skipSilentSignInWait) return
            try {
                val mutex = NetworkErrors.silentSignInMutex
                // A quick exit when no sign-in is running. If the lock is released between this
                // check and withLock, withLock simply returns at once.
                if (!mutex.isLocked) return
                Logger2.debug("Delaying the coroutine for silent sign in for $endPoint $methodType")
                mutex.withLock { }
                Logger2.debug("Done delaying the coroutine for silent sign in for $endPoint $methodType")
            } catch (e: Throwable) {
                // Any failure other than cancellation while waiting is only logged, and the
                // request proceeds without waiting.
                if (e is CancellationException) throw e
                Logger2.logThrowable(5, e)
            }
        }

        // response is a var so every branch, including retries and synthetic errors, can set the
        // final one. When a branch leaves it null (the 429 case), the return falls back to a
        // synthetic "No response" with code 999.
        suspend fun executeRequest(requestBuilder: Request.Builder, startTime: Long, url: String): Pair<String?, Response> {
            var response: Response? = null

            // Reads the remaining body for the log and then closes it, which releases the
            // connection. It must run only after the body is no longer needed, because it consumes
            // the body. If reading fails, closing is attempted again on its own.
            fun logAndCloseBody() {
                try {
                    response?.body?.let { content ->
                        val text = content.string()
                        Logger2.verbose("$endPoint $methodType, response.body(): $text")
                        // Analytics gets a truncated copy of the body, while the verbose log keeps
                        // the full text.
                        Analytics.debugLog("$endPoint $methodType, response.body(): ${NetworkErrors.truncateForLog(text)}", "#FFC300")
                        content.close()
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Logger2.logThrowable(2, e)
                    try {
                        response?.body?.close()
                    } catch (closeError: Throwable) {
                        if (closeError is CancellationException) throw closeError
                        Logger2.logThrowable(2, closeError)
                    }
                }
            }

            val responseBody: String? = try {
                // Headers are applied after the silent sign-in wait, so the credentials read are
                // current. Each recursive retry builds a new request and re-reads them.
                applyHeaders(requestBuilder, listener, methodType, host, endPoint, ignoreTemporaryLogout, extendedTimeouts)
                val request = requestBuilder.build()
                // executeCall returns a synthetic Response for I/O failures instead of throwing,
                // so only code paths and unexpected exceptions reach the outer catch.
                val callResponse = executeCall(request, host)
                response = callResponse
                val code = callResponse.code
                // A 500 is reported here and then handled with the other 5xx codes below.
                if (code == 500)
                    Logger2.reportException(Exception("500 for endpoint: $endPoint $methodType"))

                // A 429 from an API or web host is treated as a ban. The rate-limit mutex makes
                // only the first caller set the flag and notify errorHandler on the main
                // dispatcher; concurrent callers then see isBanned and skip. Setting response to
                // null makes the caller receive code 999 and no body.
                if (code == 429 && (host == ServerConfig.apiHost() || host == ServerConfig.webHost() ||
                            host == ServerConfig.extraApiHost() || host == ServerConfig.altApiHost())
                ) {
                    NetworkErrors.rateLimitMutex().withLock {
                        Analytics.debugLog("USER IS BANNED", "#FF0000")
                        if (!NetworkErrors.isBanned()) {
                            NetworkErrors.setBanned()
                            withContext(dispatchers.main) {
                                errorHandler.onUserBanned()
                            }
                        }
                    }
                    logAndCloseBody()
                    response = null
                    null
                } else if (code == 403 && handle403(startTime, endPoint, methodType, isFreeCall, ignoreTemporaryLogout, silentSignInUnavailable || skipSilentSignInCheck)) {
                    logAndCloseBody()
                    val (retryBody, retryResponse) = callEndpoint(
                        body, methodType, host, endPoint, listener, ignoreTemporaryLogout,
                        readErrorBody, isFreeCall, extendedTimeouts, gdprUrl, skipSilentSignInCheck
                    )
                    response = retryResponse
                    retryBody
                } else {
                    Logger2.verbose("Calling callback: $endPoint $methodType")
                    // A timeout on the assets host is retried once on the fallback host. The
                    // fallback is not the assets host, so the retry does not retry again. The
                    // original url is passed as gdprUrl, so a successful fallback runs the GDPR
                    // check against it.
                    if (NetworkErrors.isTimeout(code) && host == ServerConfig.assetsHost()) {
                        // Retry on the mirror after a timeout of the static host
                        host = ServerConfig.assetsFallbackHost()
                        logAndCloseBody()
                        val (retryBody, retryResponse) = callEndpoint(
                            body, methodType, host, endPoint, listener, ignoreTemporaryLogout,
                            readErrorBody, isFreeCall, extendedTimeouts, url, skipSilentSignInCheck
                        )
                        response = retryResponse
                        retryBody
                    } else if (NetworkErrors.isTimeout(code) && host == ServerConfig.assetsHost()) {
                        host = ServerConfig.assetsFallbackHost()
                        logAndCloseBody()
                        val (retryBody, retryResponse) = callEndpoint(
                            body, methodType, host, endPoint, listener, ignoreTemporaryLogout,
                            readErrorBody, isFreeCall, extendedTimeouts, url, skipSilentSignInCheck
                        )
                        response = retryResponse
                        retryBody
                    } else {
                        val successful = callResponse.isSuccessful
                        // The GDPR check runs only on successful responses of calls given a
                        // gdprUrl. The country comes from the SIM, or from the device locale when
                        // there is no SIM country.
                        if (gdprUrl != null && successful) {
                            val countryCode = ctx.simCountryCode() ?: deviceLocale.country
                            NetworkErrors.checkGdpr(countryCode, gdprUrl, url)
                        }
                        // A 5xx from the main or alternate API host starts a server status check.
                        // The status page itself is excluded, so a failing check cannot start
                        // another.
                        if (!successful && callResponse.code >= 500 &&
                            (host == ServerConfig.altApiHost() || host == ServerConfig.apiHost()) &&
                            !url.endsWith(statusPageEndpoint)
                        ) {
                            checkServerStatus("$endPoint $methodType for returning ${callResponse.code}")
                        }
                        // Without readErrorBody a failed response yields a null body. With it, the
                        // error body is returned so callers can parse error JSON.
                        if (!readErrorBody && !successful) {
                            logAndCloseBody()
                            null
                        } else {
                            try {
                                // string() reads the whole body and closes it, so nothing else may
                                // read the body afterwards.
                                callResponse.body?.string()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: IOException) {
                                // An I/O failure while reading is classified with the same mapping
                                // as executeCall. Timeouts are counted per host, and the real
                                // response is replaced by a synthetic one carrying the mapped
                                // code.
                                val errorCode = NetworkErrors.errorCodeFor(e)
                                if (NetworkErrors.isTimeout(errorCode)) {
                                    Logger2.warn("Timeout reading body for $endPoint $methodType", e)
                                    NetworkErrors.reportTimeout(host)
                                } else
                                    Logger2.reportException(Exception("Unexpected failure reading body for $endPoint $methodType", e))
                                logAndCloseBody()
                                response = errorResponse(request, e, errorCode)
                                null
                            } catch (e: Throwable) {
                                Logger2.reportException(Exception("Unexpected failure reading body for $endPoint $methodType", e))
                                logAndCloseBody()
                                // Failures that are not I/O failures while reading the body get
                                // code 999.
                                response = errorResponse(request, e, 999)
                                null
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // The body is closed before rethrowing so a cancelled call does not keep its
                // connection.
                logAndCloseBody()
                throw e
            } catch (e: Throwable) {
                Logger2.reportException(Exception("Unexpected exception for $endPoint $methodType", e))
                logAndCloseBody()
                // The error response needs a Request. If the builder cannot build, for example
                // because the failure came from building it, a plain GET for url is used instead.
                val request = try {
                    requestBuilder.build()
                } catch (buildError: CancellationException) {
                    throw buildError
                } catch (buildError: Throwable) {
                    Logger2.logThrowable(6, buildError)
                    null
                }
                response = errorResponse(request ?: Request.Builder().url(url).build(), e, 999)
                null
            }

            return Pair(responseBody, response ?: errorResponse(requestBuilder.build(), Exception("No response"), 999))
        }

        // Taken before the silent sign-in wait. handle403 compares it with firstForbiddenTime to
        // tell whether this request was sent before the first 403.
        val startTime = System.currentTimeMillis()
        Logger2.verbose("url:: $host$endPoint")
        // The host and endpoint are joined as plain strings, so hosts are expected to end with a
        // slash. An unparseable URL makes !! throw NullPointerException to the caller, outside
        // executeRequest's catch.
        val url = "$host$endPoint".toHttpUrlOrNull()!!.newBuilder().build().toString()
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        // A DELETE needs an explicit method call because it has no builder shortcut here. Without
        // a body it gets OkHttp's empty request body, and a given body replaces it below.
        if (methodType == MethodType.DELETE)
            requestBuilder.method("DELETE", EMPTY_REQUEST)
        if (body != null) {
            when (methodType) {
                MethodType.POST -> requestBuilder.post(body)
                MethodType.PUT -> requestBuilder.method("PUT", body)
                MethodType.PATCH -> requestBuilder.method("PATCH", body)
                MethodType.DELETE -> requestBuilder.method("DELETE", body)
                else -> requestBuilder.post(body)
            }
        } else if (methodType == MethodType.POST) {
            // OkHttp refuses a POST without a body, so a bodiless POST gets an empty body with no
            // content type.
            requestBuilder.post("".toRequestBody(null))
        }

        Logger2.verbose("Sync: $endPoint $methodType")

        waitForSilentLoginIfInProgress(silentSignInUnavailable || skipSilentSignInCheck)

        return executeRequest(requestBuilder, startTime, url)
    }

    /**
     * Runs the call synchronously on the current thread, which is the dispatcher chosen by
     * execute. An IOException becomes a synthetic response with the code NetworkErrors maps it to.
     * Timeouts are counted per host, and other failures are reported.
     */
    fun executeCall(
        rb: Request,
        httpHost: String
    ): Response {
        return try {
            httpClient.newCall(rb).execute()
        } catch (e: CancellationException) {
            // When you're running a coroutine and coroutineScope.cancel() is called, the currently running coroutine being executed will receive a CancellationException
            throw e
        } catch (e: IOException) {
            val errorCode = NetworkErrors.errorCodeFor(e)
            val isTimeout = NetworkErrors.isTimeout(errorCode)

            val method = rb.method
            val url = rb.url

            if (isTimeout) {
                Logger2.warn("Timeout for $url $method", e)
                NetworkErrors.reportTimeout(httpHost)
            } else
                Logger2.reportException(Exception("Unexpected failure for $url $method", e))

            errorResponse(rb, e, errorCode)
        }
    }

    /**
     * OkHttp's Response.Builder requires a request, protocol, code and message, so HTTP/1.1 and an
     * empty message are filled in. The response has no body, and codes such as 999 are not real
     * HTTP statuses, so isSuccessful is false for them.
     */
    fun errorResponse(
        request: Request,
        e: Throwable,
        errorCode: Int
    ): Response {
        return Response.Builder().apply {
            request(request)
            code(errorCode)
            protocol(Protocol.HTTP_1_1)
            message(e.message ?: "")
        }.build()
    }

    /**
     * Returns true when the caller should repeat the request. With no sign-in running, a sign-in
     * finished under 45 s ago allows a retry only for requests sent before the first 403. Free
     * calls give up, and otherwise a silent sign-in runs; if it fails, the user is logged out.
     * When a sign-in is running, it waits and retries only if the sign-in finished within 15 s.
     */
    suspend fun handle403(
        startTime: Long,
        endPoint: String,
        methodType: MethodType,
        isFreeCall: Boolean,
        ignoreTemporaryLogout: Boolean,
        skipSilentSignInCheck: Boolean
    ): Boolean {
        Logger2.debug("Resp 403: $endPoint $methodType")

        return if (ignoreTemporaryLogout || skipSilentSignInCheck) {
            Logger2.debug("Proceeding with normal error handling for $endPoint $methodType")
            false
        } else if (userId.isEmpty()) {
            Analytics.debugLog("Already logged out", "#FFC300")
            false
        } else if (!NetworkErrors.silentSignInMutex.isLocked) {
            // Integer division truncates, so 44.9 s counts as 44 and still falls within the
            // 45-second window.
            return if ((System.currentTimeMillis() - NetworkErrors.lastSilentSignInTime) / 1000 < 45) {
                val usedTime = (System.currentTimeMillis() - NetworkErrors.lastSilentSignInTime) / 1000
                // For example, with a sign-in 30 s ago and this request started before
                // firstForbiddenTime, the request still carried the old credentials and is
                // retried. A later start means fresh credentials were rejected, so the 403 is
                // reported and not retried.
                return if (startTime < NetworkErrors.firstForbiddenTime) {
                    Analytics.debugLog("Endpoint called before the very first 403 was returned, result returned 403 after successful silent sign in, time ${usedTime}s, reattempting call to $endPoint $methodType", "#FFC300")
                    true
                } else {
                    val exception = Exception("Got 403 for endpoint while successful login was less than 45s ago: $endPoint $methodType, time ${usedTime}s")
                    Analytics.debugLog(exception.message!!, "#FFC300")
                    Logger2.reportException(exception)
                    false
                }
            } else if (isFreeCall) {
                Logger2.debug("Ignoring 403 for $endPoint $methodType")
                false
            } else {
                val (signedIn, company) = NetworkErrors.silentSignIn(
                    endPoint,
                    ctx,
                    false
                )
                if (!signedIn) {
                    Analytics.debugLog("Silent sign in failed, logging out", "#FFC300")
                    ctx.logOut(LogOutFlow.SILENT, accessLostToCompany = company)
                    // Throwing CancellationException unwinds the callers the same way as a
                    // cancellation. Every catch in this file rethrows it instead of turning it
                    // into an error response.
                    throw CancellationException("Logged out after 403")
                }
                Logger2.debug("Silent sign in successful, reattempting call to $endPoint $methodType")
                true
            }
        } else {
            Logger2.debug("Waiting for silent sign in for $endPoint $methodType")

            // An empty withLock only waits for the running sign-in to release the mutex.
            NetworkErrors.silentSignInMutex.withLock { }
            Analytics.debugLog("Done waiting for silent sign in for $endPoint $methodType")

            // A sign-in that just succeeded leaves lastSilentSignInTime close to now. For example,
            // after waiting 3 s the difference is about 3 and the call is retried. A gap over 15 s
            // means the timestamp was not updated, which is treated as a failure.
            return if ((System.currentTimeMillis() - NetworkErrors.lastSilentSignInTime) / 1000 > 15) {
                Logger2.debug("but it failed, proceeding with normal error handling for $endPoint $methodType")
                false
            } else {
                Logger2.debug("and it was successful, reattempting call to $endPoint $methodType")
                true
            }
        }
    }

    override suspend fun <T> batchApiRequest(
        list: List<Triple<String, MethodType, Any?>>,
        forceNetwork: Boolean,
        isFreeCall: Boolean,
        skipSilentSignInCheck: Boolean,
        dispatcher: CoroutineDispatcher?
    ): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>> = withContext(dispatcher ?: dispatchers.io) {
        // One call to the batch endpoint: its 207 (multi-status) says each part carries its own
        // status; a free call skips the silent sign-in after a 403.
        val (results, response) = batchApiRequestBody(list, false, false, isFreeCall || skipSilentSignInCheck)
        // The combined array keeps the order of the input list, one entry per call.
        val combined = JSONArray()
        results.forEach { combined.put(it.result) }
        @Suppress("UNCHECKED_CAST")
        Pair(results.map { ApiResponse(it.result as T?, it.code) }, ApiResponse(combined, response.code))
    }

    /**
     * The assets host forces a network fetch in applyHeaders, so the default config is never
     * served from the HTTP cache.
     */
    override suspend fun getAppDefaultConfig(isFreeCall: Boolean): ApiResponse<JSONObject> =
        execute(
            "config/app_default.json",
            httpHost = ServerConfig.assetsHost(),
            isFreeCall = isFreeCall
        )

    override suspend fun getMyPlaceholders(companyId: Long): ApiResponse<JSONArray> =
        execute("brand/companies/$companyId/placeholders/me", httpHost = ServerConfig.apiHost())

    /**
     * showGuides doubles as isFreeCall, so a 403 here does not start a silent sign-in when no
     * recent one exists.
     */
    override suspend fun getBrandKitAssets(
        context: BrandKitContext,
        type: BrandKitAssetType,
        showGuides: Boolean,
        types: Array<String>?
    ): ApiResponse<JSONArray> =
        execute(
            type.buildEndpoint(context.isCompany, userInputTypes = types),
            httpHost = ServerConfig.apiHost(),
            isFreeCall = showGuides
        )

    override suspend fun getProductPrices(): ApiResponse<JSONObject> =
        execute("payment/prices/products", httpHost = ServerConfig.apiHost())

    override suspend fun fetchProject(projectId: String): Project? = withContext(dispatchers.default) {
        // Read with the project parser, which reads the pages (a Project's pages are not read from JSON by itself).
        execute<JSONObject>("projects/$projectId", httpHost = ServerConfig.apiHost()).result?.toProject(7, 2)
    }

    /**
     * The placeholders query is appended only when requested, and companyId is inserted into the
     * path as given.
     */
    override suspend fun getCompanyTemplate(
        campaignId: Long,
        showPlaceHolders: Boolean,
        companyId: String
    ): ApiResponse<JSONObject> =
        execute(
            "brand/companies/$companyId/templates/${campaignId}" + if (showPlaceHolders) "?placeholders=true" else "",
            httpHost = ServerConfig.apiHost()
        )

    override suspend fun getCompanyCampaign(campaignId: Long, showPlaceHolders: Boolean, companyId: String): ApiResponse<JSONObject> =
        execute(
            "brand/companies/$companyId/campaigns/${campaignId}" + if (showPlaceHolders) "?placeholders=true" else "",
            httpHost = ServerConfig.apiHost()
        )

    /**
     * The flag stops a second check from starting while one is running, including the check the
     * status page's own failure could trigger. readErrorBody lets a non-2xx status page still be
     * parsed. For example, {"status":503,"message":{"en":"…"}} makes errorHandler receive a
     * ServerStatus with the English text.
     */
    override suspend fun checkServerStatus(error: String?) {
        if (NetworkErrors.checkingServerStatus)
            return

        NetworkErrors.checkingServerStatus = true

        val j = execute<JSONObject>(
            statusPageEndpoint,
            httpHost = ServerConfig.assetsHost(),
            readErrorBody = true
        )
        val json = j.result
        if (json != null) {
            try {
                if (json.optInt("status", 200) != 200) {
                    // A missing timestamp defaults to the current time in seconds, matching the
                    // unit the page is read in.
                    val timestamp = json.optLong("timestamp", System.currentTimeMillis() / 1000)
                    Logger2.reportException(Exception("Unexpected Studio platform status ${j.status}, status timestamp $timestamp"))

                    // The message is looked up first by the user's language, or by the locale
                    // language when none is set, and then by "en". It stays null when neither key
                    // exists.
                    val message = json.optJSONObject("message")?.let { messages ->
                        optStringOrNull(userLanguage ?: locale.language, null, messages)
                            ?: optStringOrNull("en", null, messages)
                    }
                    // The handler is called in the caller's context. Unlike onUserBanned, there is
                    // no switch to the main dispatcher here.
                    errorHandler.handleServerStatusError(ServerStatus(error, timestamp, j.status, message))
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Logger2.logThrowable(6, e)
            }
        }

        NetworkErrors.checkingServerStatus = false
    }

    /**
     * Either flag adds owner=true. The call is free only when onlyOwn is false, so only the
     * own-companies request can start a silent sign-in.
     */
    override suspend fun getCompanies(onlyOwn: Boolean, onlyBusiness: Boolean): ApiResponse<JSONArray> =
        execute(
            "brand/companies" + if (onlyOwn || onlyBusiness) "?owner=true" else "",
            httpHost = ServerConfig.apiHost(),
            isFreeCall = !onlyOwn
        )

    override suspend fun getMarketplaceProviders(): ApiResponse<JSONObject> =
        execute("business/marketplace/providers", httpHost = ServerConfig.apiHost())

    /**
     * A blank apiKey falls back to the string resource. ignoreTemporaryLogout keeps credentials
     * and Basic auth off this third-party host.
     */
    override suspend fun getGoogleWebFonts(apiKey: String): ApiResponse<JSONObject> = execute(
        "webfonts/v1/webfonts?key=" +
                (apiKey.takeIf { it.isNotEmpty() } ?: getStringRes(R.string.google_web_fonts_api_key)),
        httpHost = ServerConfig.googleApisUrl,
        ignoreTemporaryLogout = true
    )

    override suspend fun getCompanyCustomisation(companyId: String): ApiResponse<JSONObject> =
        execute("brand/companies/$companyId?customisation=true", httpHost = ServerConfig.apiHost())

    /**
     * The version from launch data is appended as a bare query string, defaulting to "v2", for
     * example "config/en/industries-list.json?v2", so a new version is a different URL. The JSON
     * array is re-serialized and parsed with Gson. A failed request gives null.
     */
    override suspend fun getIndustries(languageCode: String): List<Industry>? {
        val version = Dorderio.launchData?.optJSONObject("onboarding")
            ?.let { optStringOrNull("industry_list_version", null, it) } ?: "v2"
        val groups = execute<JSONArray>(
            "config/$languageCode/industries-list.json?$version",
            httpHost = ServerConfig.assetsHost(),
            isFreeCall = true
        ).result?.toString()?.let {
            fromJson(it, object : TypeToken<List<Industry>>() {}, "")
        }
        return groups
    }

    /**
     * An empty list returns no results with 207. A single call goes straight to its own endpoint,
     * and several calls go to the batch endpoint. The second element carries the overall status.
     */
    suspend fun batchApiRequestBody(
        calls: List<Triple<String, MethodType, Any?>>,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean
    ): Pair<List<ApiResult<Any?>>, ApiResult<Any?>> {
        if (calls.isEmpty())
            return emptyList<ApiResult<Any?>>() to ApiResult(null, 207)

        return if (calls.size == 1) {
            // A single call goes straight to its own endpoint instead of the batch endpoint
            val t = calls.last()
            val endpoint = t.first
            val method = t.second
            // null and Unit both mean no body. JSON values and other objects are sent as JSON
            // text, and a ready RequestBody is used as is.
            val body = when (val v = t.third) {
                null, kotlin.Unit -> null
                is JSONObject -> v.toJsonBody()
                is JSONArray -> v.toString().asJsonBody()
                is RequestBody -> v
                else -> v.toString().asJsonBody()
            }

            val result = send<Any?>(
                endpoint = endpoint,
                params = body,
                env = ServerConfig.apiUrl(),
                doNotAppendCredentials = doNotAppendCredentials,
                method = method,
                parseErrorResponse = parseErrorResponse,
                ignore403 = ignore403
            )

            // Only a 403 or a 5xx (including synthetic codes such as 999) is forwarded as the
            // overall status. Anything else becomes 207. For example, a single 404 gives parts
            // [404] and overall 207.
            listOf(result) to ApiResult(null,
                when {
                    result.status == 403 -> result.status
                    result.status >= 500 -> result.status
                    else -> 207
                }
            )
        } else {
            val token = userToken()
            val hash = userHash()
            // Same format as the credential-bearing cookie in applyHeaders. It is built once and
            // copied into every inner call's headers.
            val cookie = "mobile=android; user_token=$token; user_hash=$hash; ver=5.1.9; locale=${appLocale().toLocaleCode()}; app_name=${appName}${if (flavour.isEmpty()) "" else "; flavour=$flavour"}"
            val agent = userAgent()
            val authorization = Credentials.basic(token, hash, StandardCharsets.ISO_8859_1)

            // Each inner call gets its list index as id, an absolute URL under the API base, and
            // its serialized method.
            val innerCalls = JSONArray().apply {
                calls.forEachIndexed { i, t ->
                    put(
                        JSONObject()
                            .put("id", i)
                            .put("url", ServerConfig.apiUrl() + t.first)
                            .put("method", t.second.serialize())
                            .put(
                                "headers", JSONObject()
                                    .put("Cookie", cookie)
                                    .put("User-Agent", agent)
                                    .put("Authorization", authorization)
                                    .let {
                                        // A RequestBody contributes its own content type and JSON
                                        // values get the JSON type. Strings and other values get
                                        // no content-type entry.
                                        t.third.let { b: Any? ->
                                            if (b is RequestBody) {
                                                it.put("content-type", b.contentType())
                                            } else if (b is JSONObject || b is JSONArray) {
                                                it.put("content-type", jsonContentType)
                                            } else {
                                                it
                                            }
                                        }
                                    }
                            )
                            .let {
                                t.third.let { b: Any? ->
                                    if (b != null && b != kotlin.Unit) {
                                        // Bodies are embedded as strings (a RequestBody as its
                                        // written content), so null and Unit mean no body at all
                                        // rather than an empty one.
                                        it.put("body", if (b is RequestBody) okio.Buffer().also { buffer -> b.writeTo(buffer) }.readUtf8() else b.toString())
                                    } else it
                                }
                            }
                    )
                }
            }

            val response = send<Any?>(
                endpoint = "business/batch",
                params = innerCalls.toString().asJsonBody(),
                env = ServerConfig.apiUrl(),
                doNotAppendCredentials = doNotAppendCredentials,
                method = MethodType.POST,
                parseErrorResponse = parseErrorResponse,
                ignore403 = ignore403
            )

            val responses = response.value as JSONArray?
            val results: List<ApiResult<Any?>>
            if (responses != null) {
                val list = ArrayList<ApiResult<Any?>>()
                // Responses are matched to calls by position, with i incremented per element, not
                // by their id field. The response array must therefore follow the request order.
                var i = 0
                responses.mapJsonObjectsTo(list) { val joResponse = this
                    val status = joResponse.getInt("status")
                    val (endpoint, method) = calls[i++]
                    var value: Any? = null
                    // A body is parsed only for 2xx parts, or for any part when parseErrorResponse
                    // is set. Otherwise the value stays null and only the status is kept.
                    if (parseErrorResponse || status in 200 until 300) {
                        val body = stringOrNull("body", null, joResponse)
                        if (body != null) {
                            val parsed = try {
                                Result.success(JSONTokener(body).nextValue().let {
                                    // A non-JSON-container value keeps the raw text. For example,
                                    // a body "42" parses to a number but is stored as the string
                                    // "42".
                                    if (it !is JSONObject && it !is JSONArray) body else it
                                })
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                Result.failure(e)
                            }
                            val error = parsed.exceptionOrNull()
                            if (error == null) {
                                value = parsed.getOrNull()
                            } else {
                                val description = try {
                                    NetworkErrors.truncateForLog(body)
                                } catch (e: Throwable) {
                                    if (e is CancellationException) throw e
                                    Logger2.logThrowable(6, e)
                                    "Invalid result"
                                }
                                // A parse failure is reported, and the part keeps its status with
                                // a null value.
                                Logger2.report(Exception("$endpoint $method: $description", error))
                            }
                        }
                    }
                    ApiResult(value, status)
                }
                results = list
            } else {
                // Without a JSON array from the batch call, every part takes the outer status. For
                // example, three calls and an outer 503 give three results of 503 with null
                // values.
                results = calls.map { ApiResult<Any?>(null, response.status) }
            }

            results to response
        }
    }

    /**
     * Arguments reach callEndpoint by position. doNotAppendCredentials fills
     * ignoreTemporaryLogout, parseErrorResponse fills readErrorBody, ignore403 fills isFreeCall
     * and doubleTimeouts fills extendedTimeouts.
     */
    private suspend fun executeBody(
        env: String,
        endpoint: String,
        method: MethodType,
        params: RequestBody?,
        cookies: ((Request.Builder) -> Unit)?,
        doNotAppendCredentials: Boolean,
        parseErrorResponse: Boolean,
        ignore403: Boolean,
        doubleTimeouts: Boolean,
        grabRedirectUrl: Boolean
    ): ApiResult<Any> {
        Analytics.logInternal("${"$env$endpoint"} $method", "#26A69A")

        val result = callEndpoint(params, method, env, endpoint, cookies, doNotAppendCredentials,
            parseErrorResponse, ignore403, doubleTimeouts, null)
        val content = result.first

        // A null body means the call failed or its body was not read. The status is still passed
        // on through toApiResponse.
        if (content == null) {
            Logger2.logMessage("new api - OkHTTP Response unsuccessful or empty: $endpoint $method")
            Logger2.logMessage("new api - status code: ${result.second.code} : $endpoint $method")
            return toApiResponse(null, method, env, endpoint, result.second)
        } else if (content.isEmpty()) {
            Logger2.logMessage("No content in response for: $endpoint $method")
            return toApiResponse(null, method, env, endpoint, result.second)
        }
        // The redirect URL is returned only after the checks above, so it applies only to
        // responses with a non-empty body.
        if (grabRedirectUrl) {
            return toApiResponse(result.second.request.url, method, env, endpoint, result.second)
        }

        // Parse failures are not reported here. getOrNull turns them into a null result with the
        // response's status.
        val parsed = try {
            Result.success(JSONTokener(content).nextValue().let {
                if (it !is JSONObject && it !is JSONArray) content else it
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return toApiResponse(parsed.getOrNull(), method, env, endpoint, result.second)
    }

    /**
     * Loads a design by id under the current company. A missing or null value returns null. The
     * raw JSON is cached under the full URL only when toProject produces a project.
     */
    private suspend fun fetchProjectBody(id: String): Project? {
        val endpoint = String.format("brand/companies/%1\$s/designs/%2\$s", companyId(), id)

        val content = send<Any?>(
            env = ServerConfig.apiUrl(),
            endpoint = endpoint
        ).value as JSONObject? ?: return null
        return content.toProject(7, 2)?.apply {
            putCachedResult(ServerConfig.apiUrl() + endpoint, content)
        }
    }

    private inline fun logOutOnBan(context: Context) = context.logOut(flow = LogOutFlow.BAN)

    /**
     * A named subclass keeps List<Industry> as its generic supertype, so Gson can read the element
     * type at runtime.
     */
    class IndustryListTypeToken : TypeToken<List<Industry>>()
}
