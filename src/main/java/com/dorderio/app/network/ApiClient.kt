package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Industry
import com.dorderio.app.model.Project
import com.dorderio.core.util.AppLogger
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's client for its server (ApiImpl). Every call returns an [ApiResponse]; failures show
 * up as its status code, never as an exception.
 */
interface ApiClient {

    /**
     * Sends [endPoint] to [httpHost] (a base address ending in a slash) and parses the body as
     * JSON. [ignoreTemporaryLogout] sends no credentials; [isFreeCall] skips the silent sign-in
     * after a 403; [listener] may change the request before it is sent. [addDeviceDetails] adds
     * the device's platform, system version, make and model to the query; [readAsText] hands the
     * body over as text instead of parsing it; [grabRedirectUrl] hands over the address the call
     * ended at after its redirects (an HttpUrl) in place of the body.
     */
    suspend fun <T> execute(
        endPoint: String,
        body: RequestBody? = null,
        httpHost: String = ServerConfig.apiHost(),
        ignoreTemporaryLogout: Boolean = false,
        methodType: MethodType = if (body != null) MethodType.POST else MethodType.GET,
        readErrorBody: Boolean = false,
        isFreeCall: Boolean = false,
        extendedTimeouts: Boolean = false,
        skipSilentSignInCheck: Boolean = false,
        listener: ((Request.Builder) -> Unit)? = null,
        dispatcher: CoroutineDispatcher? = null,
        addDeviceDetails: Boolean = false,
        readAsText: Boolean = false,
        grabRedirectUrl: Boolean = false
    ): ApiResponse<T>

    /** Runs each (endpoint, method, body) on the API host; the second value holds every result. */
    suspend fun <T> batchApiRequest(
        list: List<Triple<String, MethodType, Any?>>,
        forceNetwork: Boolean = false,
        isFreeCall: Boolean = false,
        skipSilentSignInCheck: Boolean = false,
        dispatcher: CoroutineDispatcher? = null
    ): Pair<List<ApiResponse<T>>, ApiResponse<JSONArray>>

    suspend fun getAppDefaultConfig(isFreeCall: Boolean): ApiResponse<JSONObject>

    suspend fun getMyPlaceholders(companyId: Long): ApiResponse<JSONArray>

    suspend fun getBrandKitAssets(
        context: BrandKitContext,
        type: BrandKitAssetType,
        showGuides: Boolean,
        types: Array<String>? = null
    ): ApiResponse<JSONArray>

    suspend fun getProductPrices(): ApiResponse<JSONObject>

    suspend fun fetchProject(projectId: String): Project?

    suspend fun getCompanyTemplate(campaignId: Long, showPlaceHolders: Boolean, companyId: String): ApiResponse<JSONObject>

    suspend fun getCompanyCampaign(campaignId: Long, showPlaceHolders: Boolean, companyId: String): ApiResponse<JSONObject>

    /**
     * The campaign [campaignId] of the workspace [workspaceId]. The call is always sent;
     * [useCache] tells that the caller keeps the answer in its cache (Repository.fetchCampaign).
     */
    suspend fun fetchCampaign(campaignId: Long, useCache: Boolean, workspaceId: String): ApiResponse<JSONObject> =
        execute("brand/companies/$workspaceId/campaigns/$campaignId", httpHost = ServerConfig.apiHost())

    /** Reads the server's status page and tells the user when the platform has trouble. */
    suspend fun checkServerStatus(error: String?)

    /** Re-reads the server status (maintenance notices) when the app comes back, e.g. on a session resume ([reason]). */
    suspend fun refresh(reason: String) = checkServerStatus(reason)

    suspend fun getCompanies(onlyOwn: Boolean, onlyBusiness: Boolean): ApiResponse<JSONArray>

    suspend fun getMarketplaceProviders(): ApiResponse<JSONObject>

    /**
     * Page [page] of [pageSize] marketplace results for [query] in the search section [type] (e.g.
     * "business/marketplace/search/Image"), narrowed to the given providers, cost models,
     * collections and orientation (marketplaceSearchPath). A 404 or 412 (reported) is an empty
     * page; any other failure throws an [com.dorderio.app.network.model.ApiException].
     */
    suspend fun search(
        query: String,
        page: Int,
        pageSize: Int,
        type: String,
        providers: Set<String>?,
        costs: Set<String>?,
        collections: Set<String>?,
        orientations: Set<String>?
    ): JSONArray {
        val path = marketplaceSearchPath(
            type, query, page, pageSize,
            providers.orEmpty(), costs.orEmpty(), collections.orEmpty(), orientations.orEmpty()
        )
        val result = execute<Any?>(path, httpHost = ServerConfig.baseUrl)

        if (result.code == 412)
            AppLogger.report(Exception("Unexpected result for $path: ${result.body}"))

        return result.body as? JSONArray
            ?: if (result.code < 300 || result.code == 404 || result.code == 412) JSONArray()
            else throw com.dorderio.app.network.model.ApiException(Exception("Search failed for $path"), null, result)
    }

    suspend fun getGoogleWebFonts(apiKey: String): ApiResponse<JSONObject>

    suspend fun getCompanyCustomisation(companyId: String): ApiResponse<JSONObject>

    suspend fun getIndustries(languageCode: String): List<Industry>?

    /**
     * A call to the app's server at [apiBaseUrl]. Without [authenticate] no credentials are sent
     * and a 403 leads to no silent sign-in. [readFromCache] lets the HTTP cache answer; error
     * bodies are kept unless [skipErrorReport]. A call made [fromSilentSignIn] leads to no second
     * silent sign-in after a 403.
     */
    suspend fun request(
        path: String,
        body: RequestBody? = null,
        apiBaseUrl: String = ServerConfig.baseUrl,
        authenticate: Boolean = true,
        method: MethodType = if (body != null) MethodType.POST else MethodType.GET,
        readFromCache: Boolean = false,
        isBinary: Boolean = false,
        skipErrorReport: Boolean = false,
        extendedTimeouts: Boolean = false,
        dispatcher: CoroutineDispatcher? = null,
        fromSilentSignIn: Boolean = false
    ): ApiResponse<Any?> = execute(
        endPoint = path,
        body = body,
        httpHost = apiBaseUrl,
        ignoreTemporaryLogout = !authenticate,
        methodType = method,
        readErrorBody = !skipErrorReport && !isBinary,
        isFreeCall = !authenticate,
        extendedTimeouts = extendedTimeouts,
        skipSilentSignInCheck = extendedTimeouts || fromSilentSignIn,
        listener = if (readFromCache) { builder -> builder.cacheControl(CacheControl.FORCE_CACHE) } else null,
        dispatcher = dispatcher
    )

    /**
     * The call FirestarterK makes: [endpoint] on [env] (a base address). [doNotAppendCredentials]
     * sends it without the user's credentials, [parseErrorResponse] keeps the body of a failed
     * call, [ignore403] skips the silent sign-in after a 403, [doubleTimeouts] allows the longer
     * timeouts, [grabRedirectUrl] hands over the address the call ended at after its redirects,
     * [cookies] replaces the default cookie headers, [readAsText] hands the body over as text and
     * [retry] sends a call that timed out, found no connection or got a 5xx once more.
     */
    suspend fun <T> send(
        endpoint: String,
        params: RequestBody? = null,
        env: String = ServerConfig.environment(),
        doNotAppendCredentials: Boolean = false,
        method: MethodType = if (params != null) MethodType.POST else MethodType.GET,
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        doubleTimeouts: Boolean = false,
        grabRedirectUrl: Boolean = false,
        cookies: ((Request.Builder) -> Unit)? = null,
        readAsText: Boolean = false,
        retry: Boolean = false
    ): ApiResult<T> {
        suspend fun call() = execute<T>(
            endPoint = endpoint,
            body = params,
            httpHost = env,
            ignoreTemporaryLogout = doNotAppendCredentials,
            methodType = method,
            readErrorBody = parseErrorResponse,
            isFreeCall = ignore403,
            extendedTimeouts = doubleTimeouts,
            skipSilentSignInCheck = doubleTimeouts,
            listener = cookies,
            readAsText = readAsText,
            grabRedirectUrl = grabRedirectUrl
        )
        val result = call()
        // With [retry] a call that timed out, found no connection or got a server error is sent
        // once more.
        return if (retry && (result.timedOut || result.connectionFailed || (result.code in 500..599 && !result.canceled))) call() else result
    }
}
