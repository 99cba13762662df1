package com.dorderio.app.network

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.core.util.Logger
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withContextCatching
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.RequestBody
import org.json.JSONException

/**
 * Fires a single request when constructed; the instance exists only for that side effect. With a
 * null scope nothing is sent and completion never runs.
 *
 * [baseUrl] and [apiVersion] (the base address an API version is served from, e.g.
 * Constants.apiVersion) name the base address in place of [env]. With [retry] a call that timed
 * out, found no connection or got a server error (5xx) is sent once more. [bearerToken] goes out
 * as an "Authorization: Bearer" header in place of the session cookies. [readAsText] hands the
 * body over as text instead of parsing it as JSON; a text read is kept in the HTTP disk cache only
 * with [cacheResult]. With [emptyResponseExpected] (a call the server answers with no body, such as a
 * DELETE) only the status is handed on. [marketplace] marks a call to the stock media marketplace,
 * whose error bodies are read like any other answer.
 */
class FirestarterK<out T : Any>(
    scope: CoroutineScope? = Dorderio.appScope,
    endpoint: String,
    params: RequestBody? = null,
    env: String = ServerConfig.environment(),
    doNotAppendCredentials: Boolean = isOfflineMode(),
    method: MethodType = if (params != null) MethodType.POST else MethodType.GET,
    parseErrorResponse: Boolean = false,
    ignore403: Boolean = false,
    doubleTimeouts: Boolean = false,
    grabRedirectUrl: Boolean = false,
    cookies: ((okhttp3.Request.Builder) -> Unit)? = null,
    baseUrl: String? = null,
    apiVersion: String? = null,
    retry: Boolean = false,
    bearerToken: String? = null,
    readAsText: Boolean = false,
    cacheResult: Boolean = false,
    emptyResponseExpected: Boolean = false,
    marketplace: Boolean = false,
    completion: suspend ApiResult<T>.(ApiResult<T>) -> Unit
) {
    /** The same request with the path named [url], the payload [body] and the base URL [server]. */
    constructor(
        url: String,
        body: RequestBody? = null,
        server: String = ServerConfig.environment(),
        method: MethodType = if (body != null) MethodType.POST else MethodType.GET,
        scope: CoroutineScope? = Dorderio.appScope,
        apiVersion: String? = null,
        retry: Boolean = false,
        bearerToken: String? = null,
        emptyResponseExpected: Boolean = false,
        completion: suspend ApiResult<T>.(ApiResult<T>) -> Unit
    ) : this(
        scope, url, body, server, method = method, apiVersion = apiVersion, retry = retry,
        bearerToken = bearerToken, emptyResponseExpected = emptyResponseExpected, completion = completion
    )

    /**
     * A GET ([get]) or POST of [endpoint] on the outside service at [apiBase] ("" when [endpoint]
     * is a full address); an [external] call carries none of the app's session credentials.
     */
    constructor(
        scope: CoroutineScope?,
        endpoint: String,
        apiBase: String,
        external: Boolean,
        get: Boolean,
        completion: suspend ApiResult<T>.(ApiResult<T>) -> Unit
    ) : this(
        scope, endpoint, baseUrl = apiBase, doNotAppendCredentials = external,
        method = if (get) MethodType.GET else MethodType.POST, completion = completion
    )

    init {
        val host = baseUrl ?: apiVersion ?: env
        // The bearer token and the cache rule are set where the session cookies would be.
        val headers: ((okhttp3.Request.Builder) -> Unit)? = when {
            bearerToken != null -> { builder ->
                cookies?.invoke(builder)
                if (readAsText && !cacheResult) builder.cacheControl(CacheControl.Builder().noStore().build())
                builder.header("Authorization", "Bearer $bearerToken")
            }
            readAsText && !cacheResult -> { builder ->
                cookies?.invoke(builder)
                builder.cacheControl(CacheControl.Builder().noStore().build())
            }
            else -> cookies
        }
        scope?.launch(ioDispatcher) {
            Analytics.logInternal("$host$endpoint $method", "#26A69A")
            val answer = Dorderio.repository.api.send<T>(endpoint, params, host, doNotAppendCredentials, method, parseErrorResponse || marketplace, ignore403, doubleTimeouts, grabRedirectUrl, cookies = headers, readAsText = readAsText, retry = retry)
            val result = if (emptyResponseExpected) ApiResult<T>(null, answer.status) else answer
            try {
                // Completion runs on the main dispatcher; the network call stays on the IO
                // dispatcher.
                withContext(mainDispatcher) {
                    result.completion(result)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine really stops rather than being logged
                // as an API failure.
                if (e is CancellationException) {
                    throw e
                }
                var resultDesc = "Invalid result"

                // Building the description can itself throw; then the report keeps "Invalid
                // result".
                try {
                    resultDesc = JsonHelper.errorMessage(result)
                } catch (e: Throwable) {
                    if (e is CancellationException) {
                        throw e
                    }
                    Logger.caught(6, e)
                }

                val errorMessage = "$endpoint $method: $resultDesc"
                Logger.report(Exception(errorMessage, e))
                when (e) {
                    // Parsing failures get one more completion call without data
                    is ClassCastException, is NullPointerException, is JsonSyntaxException, is JSONException, is JSONRuntimeException -> {
                        try {
                            withContext(mainDispatcher) {
                                ApiResult<T>(null, result.status).let { it.completion(it) }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            Logger.report(Exception(errorMessage, e))
                            // A failure in the retry is reported, then rethrown.
                            throw e
                        }
                    }
                    else -> throw e
                }
            }
        }
    }

    companion object {
        val client = httpClient.newBuilder().apply {
            connectTimeout(35, TimeUnit.SECONDS)
            readTimeout(35, TimeUnit.SECONDS)
            writeTimeout(35, TimeUnit.SECONDS)
            // Caps the whole call at one minute, however the 35 second connect, read and write
            // limits add up.
            callTimeout(1, TimeUnit.MINUTES)
            hostnameVerifier(AppHostnameVerifier)
        }.build()

        fun closeIdleConnections() {
            // Eviction runs on IO and is tied to the process lifecycle scope, so callers need not
            // suspend.
            ProcessLifecycleOwner.get().lifecycleScope.launch(ioDispatcher) {
                closeIdleConnectionsSuspending()
            }
        }

        suspend fun closeIdleConnectionsSuspending() {
            // Errors during eviction are caught and not propagated.
            withContextCatching(ioDispatcher) { client.connectionPool.evictAll() }
        }
    }
}
