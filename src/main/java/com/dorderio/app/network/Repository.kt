/*
 * Gathers the app's server calls behind one class. Many methods pick a dispatcher, call ApiClient
 * or a fetch helper that receives this repository, and turn the HTTP code or JSON into a Boolean,
 * a nullable value or an ApiCallResult. Several methods also fill shared caches as a side effect:
 * the in-memory Google font list and its file, the legacy Cache's provider, price and campaign
 * maps, the member numbers on Cache, and the credit preference. Google fonts come from memory,
 * then the cached file, then the web API under a mutex, and fall back to the file. Search
 * providers need the one-off prices loaded first, and the billing and member lookups read payment
 * profiles.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.ContextWrapper

import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.fragments.template.GeneratedTemplates
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.GoogleFontFamily as GoogleFont
import com.dorderio.app.model.Media
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.network.model.CacheFile
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.network.model.WorkspaceRequest
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isAffiliateEnabled
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isPersonalWorkspace
import com.dorderio.app.utilities.isUserLoggedIn
import com.dorderio.app.utilities.isWorkspaceOwner
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.migrateGoogleFontsFromSharedPrefs as migrateLegacyFonts
import com.dorderio.app.utilities.sharedWorkspaceId
import com.dorderio.app.utilities.toCompanies
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.base.string
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.log
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.reportError
import com.dorderio.core.util.reportWarning
import com.dorderio.core.util.toCacheKey
import com.dorderio.core.util.toJsonRequestBody
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

import com.dorderio.app.network.getAssets as getAssetsBatched
import com.dorderio.app.network.obtainLicense as obtainLicenseFor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Built with the application scope, so background work started here can outlive the caller's
 * coroutine, such as the brand-kit font load in fetchSupportedFonts; googleFontsFile and
 * legacyCache are the stores that the font and pricing methods write.
 */
class Repository(
    private val applicationScope: CoroutineScope,
    private val dispatchers: AppDispatchers,
    val api: ApiClient,
    private val gson: Gson,
    internal val configRepository: ConfigRepository,
    private val userRepository: UserRepository,
    private val formatsRepository: FormatsRepository,
    private val legacyCache: Cache,
    internal val googleFontsFile: CacheFile
) {

    /**
     * Held across the whole migrate, check and download sequence in fetchGoogle, so two concurrent
     * callers don't both hit the fonts API; the second usually finds the list filled and returns
     * early.
     */
    private val fontsMutex = Mutex()

    private val assetsMutex = Mutex()

    /** Keeps concurrent callers from fetching and caching the same list twice. */
    internal val requestMutex = Mutex()

    /**
     * A concurrent set backed by a ConcurrentHashMap, so coroutines on several threads can add to
     * it and read it without a lock; its elements have the same Boolean and asset type pairs as
     * the keys of brandKitCallResults.
     */
    val assetFilters: MutableSet<Pair<Boolean, BrandKitAssetType>> = Collections.newSetFromMap(ConcurrentHashMap())

    /** The outcome of the last shared asset-list call per (company flag, asset type), read by callers that waited on it. */
    val brandKitCallResults: MutableMap<Pair<Boolean, BrandKitAssetType>, ApiCallResult<*, *>> = ConcurrentHashMap()

    /**
     * Shared across threads; as a ConcurrentHashMap it rejects null keys and null values, so each
     * string key must map to a non-null object.
     */
    val requestCache = ConcurrentHashMap<String, Any>()

    /** The formats' repository, for the fetch helpers outside this class. */
    internal val formats: FormatsRepository get() = formatsRepository

    /**
     * @return the root industry options or null in case of failure
     */
    suspend fun getRootIndustryOptions() = withContextCatching(defaultDispatcher) {
        // Always asks for the English options; no parameter chooses another language.
        getRootIndustryOptions("en")
    }

    suspend fun fetchUserAssets() {
        // Loads the user-asset fonts in the foreground, marked as template fonts and with
        // downloading on, under ServerConfig's default company rather than the fonts company that
        // fetchFonts uses by default.
        fetchFonts(BrandKitContext.USER_ASSETS, null, isInForeground = true, isTemplate = true, shouldDownload = true, companyId = ServerConfig.defaultCompanyId)
    }

    suspend fun requestPayment(
        companyId: Long
    ): ApiCallResult<Unit, Unit> {
        // POST with no body to the company's request-payment path on the API host.
        val result = api.request(
            "brand/companies/%s/request-payment".format(companyId.toString()),
            apiBaseUrl = ServerConfig.apiBaseUrl,
            method = MethodType.POST
        )

        // Any of 200, 201 or 202 counts as accepted; every other code, 204 included, becomes a
        // Failure carrying that code.
        return if (result.code in 200..202) {
            ApiCallResult.Success(Unit)
        } else {
            ApiCallResult.Failure(result.code)
        }
    }

    /**
     * @return True on success
     */
    suspend fun fetchGoogle(): Boolean = withContextCatching(defaultDispatcher) {
        // The file's timestamp decides freshness: with a cache period of one day and a file
        // written two hours ago, isFresh is true.
        val lastUpdate = googleFontsFile.lastUpdated()
        val isFresh = System.currentTimeMillis() - lastUpdate < ServerConfig.googleFontsCacheMillis

        // Fast path without the mutex: a filled list that is still fresh needs no work.
        if (Fonts.googleFonts.isNotEmpty() && isFresh) {
            return@withContextCatching true
        }

        fontsMutex.withLock {
            // The legacy migration runs each time the lock is taken, and it runs before the file
            // or the list is checked.
            migrateLegacyFonts()

            // && binds before ||, so this reads as (fresh and the file exists) or the list is
            // already filled. If that holds but neither the list nor the file yields fonts, the
            // code falls through to the network.
            if (isFresh && googleFontsFile.exists() || Fonts.googleFonts.isNotEmpty()) {
                if (Fonts.googleFonts.isNotEmpty() || fetchLocalGoogleFonts()) {
                    return@withLock true
                }
            }

            // First attempt with an empty key argument; only an HTTP 429 answer leads to the
            // second attempt below.
            var response = api.getGoogleWebFonts("")

            // Too many requests, so retry with the fallback key
            if (response.code == 429) {
                reportError(Exception("Using fallback API key for Google fonts"))
                // The fallback key comes from the string resources; the retry's response replaces
                // the first one, so the 403 check below sees the retry's code.
                response = api.getGoogleWebFonts(string(R.string.google_web_fonts_fallback_api_key))
            }

            if (response.result != null) {
                // Only the items array is kept. saveGoogleFonts writes this same text, so
                // fetchLocalGoogleFonts can parse the file with the same type token.
                val json = response.result!!.getJSONArray("items").toString()
                val fonts = fromJson(json, object : TypeToken<List<GoogleFont>>() {}, "")

                if (fonts != null) {
                    // Clear followed by addAll replaces the contents in place instead of swapping
                    // the object, so code holding Fonts.googleFonts sees the new fonts.
                    Fonts.googleFonts.clear()
                    Fonts.googleFonts.addAll(fonts)
                    saveGoogleFonts(json)
                    // Listeners are told only after saveGoogleFonts has returned, since it is
                    // awaited.
                    Fonts.onGoogleFontsLoaded()
                    return@withLock true
                }
            }

            if (response.code == 403) {
                reportError(Exception("Google fonts 403"))
            }

            // Last resort: the cached file, even if stale. Its Boolean becomes the lock's result,
            // and the trailing == true turns a null from withContextCatching into false.
            fetchLocalGoogleFonts()
        }
    } == true

    /**
     * fetchGoogle calls this with the items array text, which fetchLocalGoogleFonts later parses;
     * the write runs on the io dispatcher.
     */
    suspend fun saveGoogleFonts(json: String) {
        withContextCatching(dispatchers.io) {
            googleFontsFile.write(json)
        }
    }

    /**
     * @return True if any data was obtained
     */
    private suspend fun fetchLocalGoogleFonts(): Boolean = withContextCatching(ioDispatcher) {
        // A missing file or unparsable JSON returns false and leaves the in-memory list untouched;
        // only a successful parse replaces it.
        val json = googleFontsFile.read() ?: return@withContextCatching false
        val fonts = fromJson(json, object : TypeToken<List<GoogleFont>>() {}, "") ?: return@withContextCatching false
        Fonts.googleFonts.clear()
        Fonts.googleFonts.addAll(fonts)
        true
    } == true

    /**
     * @return True on success
     */
    suspend fun fetchSupportedFonts(companyId: Long, forceUpdate: Boolean): Boolean {
        // May wait on the network or on the fonts mutex, since fetchGoogle downloads when the list
        // is empty or stale.
        val googleFontsFetched = fetchGoogle()

        if (googleFontsFetched) {
            // Fire and forget in the application scope: the brand-kit fonts load after this method
            // has returned, and forceUpdate is only used as the foreground flag. Nothing is
            // launched when the Google fonts failed.
            applicationScope.launch(dispatchers.io) {
                fetchFonts(BrandKitContext.USER_ASSETS, isInForeground = forceUpdate, companyId = companyId)
            }
        }

        return googleFontsFetched
    }

    suspend fun fetchFonts(
        brandKitContext: BrandKitContext,
        contextWrapper: ContextWrapper? = null,
        isInForeground: Boolean = false,
        isTemplate: Boolean = false,
        isPaywalled: Boolean = true,
        shouldDownload: Boolean = false,
        companyId: Long = ServerConfig.fontsCompanyId
    ) = withContext(dispatchers.io) {
        // Switches to io and forwards every flag unchanged; the defaults declared above, such as
        // the fonts company id and isPaywalled true, apply whenever a caller leaves them out.
        api.fetchFonts(brandKitContext, contextWrapper, isInForeground, isTemplate, isPaywalled, shouldDownload, companyId)
    }

    /**
     * Reads the file at the full address [url] (e.g. a media SVG), without the session's
     * credentials; a non-empty [data] is sent as the body. With [asString] the answer is handed
     * over as text.
     */
    suspend fun fetch(url: String, data: String? = null, asString: Boolean = false): ApiResponse<Any?> =
        api.execute(
            url,
            body = data?.takeIf { it.isNotEmpty() }?.toJsonRequestBody(),
            httpHost = "",
            ignoreTemporaryLogout = true,
            readAsText = asString
        )

    /** The font lists of [brandKitContext], read again with [forceRefresh] (see [fetchFontsBlock]). */
    suspend fun fetchFonts(
        brandKitContext: BrandKitContext,
        context: Context?,
        forceRefresh: Boolean
    ): Pair<Boolean, Boolean> = fetchFontsBlock(
        reloadBrandKitFonts = forceRefresh,
        brandKitContext = brandKitContext,
        loadFromAllAssets = true,
        loadSupportedFonts = true,
        context = context ?: com.dorderio.core.base.appContext(),
        ignore403 = false,
        configMaxAge = ServerConfig.minimumFetchInterval
    )

    /**
     * Loads every asset list of the brand kit [brandKitContext] names, the company's one with
     * [useCompany], the user's one otherwise, into the brand kit caches (one request per asset
     * type, run together). Returns whether every list loaded, and the types that failed. Without
     * a [context] nothing is fetched.
     */
    suspend fun fetchBrandKit(
        brandKitContext: BrandKitContext,
        context: Context?,
        useCompany: Boolean = brandKitContext.isCompany
    ): Pair<Boolean, List<BrandKitAssetType>> {
        // Every asset type is attempted. With no context, every type is reported as failed and no
        // request is made.
        val types = BrandKitAssetType.values().toList()
        context ?: return false to types
        val kit = brandKitContext.toVariant(useCompany)
        // coroutineScope waits for all async children, so the method returns only after every type
        // has finished; a child that throws cancels its siblings and the exception propagates.
        val failed = kotlinx.coroutines.coroutineScope {
            // Each async yields null on success and its type on failure. If only one type's list
            // fails, failed holds that single type and the result is false with that type.
            types.map { type -> async { type.takeUnless { fetchAssetsWithoutPagination(kit, type, context).success } } }
                .map { it.await() }
                .filterNotNull()
        }
        return failed.isEmpty() to failed
    }

    suspend fun search(
        query: String,
        page: Int,
        pageSize: Int,
        type: String,
        providers: Set<String>?,
        costs: Set<String>?,
        collections: Set<String>?,
        orientations: Set<String>?,
    ): JSONArray = withContext(defaultDispatcher) {
        // Runs on the default dispatcher and returns the API's array as is; null filter sets are
        // passed through unchanged.
        api.search(query, page, pageSize, type, providers, costs, collections, orientations)
    }

    /**
     * @return The search providers by key or null in case of failure
     */
    suspend fun withSearchProviders(): Map<String, List<String>>? = withContextCatching(defaultDispatcher) {
        // The config is fetched, with true passed, on every call before the caches are looked at.
        configRepository.fetchConfig(true)

        // Three stages. With both caches filled, the cached map is returned. With prices only, the
        // providers are requested. Without prices, the prices are loaded and, on success, the
        // method recurses once: fetchOneOffPricing leaves WORKING_PROVIDERS non-empty whenever it
        // returns true, so the recursion lands in one of the first two branches.
        when {
            legacyCache.providerCollections.isNotEmpty() && legacyCache.WORKING_PROVIDERS.isNotEmpty() -> legacyCache.providerCollections
            legacyCache.WORKING_PROVIDERS.isNotEmpty() -> {
                val response = api.getMarketplaceProviders()
                // An empty JSON object is treated like no answer, so the cache keeps its old
                // contents.
                val providers = response.result?.takeIf { it.length() > 0 }?.toString()?.let {
                    fromJson(it, object : TypeToken<Map<String, MutableList<String>>>() {}, "")
                }

                if (providers != null) {
                    for ((key, list) in providers) {
                        // Drops a provider's own key from its collection list, e.g. a: [a, b]
                        // becomes a: [b].
                        list.removeAll { it == key }
                    }
                    // Replaced as a whole rather than merged, so providers that are absent from
                    // the new answer vanish from the cache.
                    legacyCache.providerCollections.clear()
                    legacyCache.providerCollections.putAll(providers)
                }

                // Null when the request or the parsing failed, even though the price cache is
                // filled.
                providers
            }
            // Without prices no provider lookup happens, and the whole call yields null.
            !fetchOneOffPricing() -> null
            else -> withSearchProviders()
        }
    }

    /**
     * @return True if the one-off prices are available
     */
    suspend fun fetchOneOffPricing(): Boolean = withContextCatching(defaultDispatcher) {
        // Any cached price, including the placeholder entry below, counts as loaded, so later
        // calls skip the request.
        if (legacyCache.WORKING_PROVIDERS.isNotEmpty()) {
            return@withContextCatching true
        }

        val response = api.getProductPrices()
        // No content still counts as an answer
        val prices = response.result ?: if (response.code == 204) JSONObject() else null

        // An empty price object still needs a non-empty map to mark success. The 0.0 entry under
        // the key placeholder does that and makes later calls and withSearchProviders treat prices
        // as loaded.
        if (prices != null && prices.length() == 0) {
            legacyCache.WORKING_PROVIDERS["placeholder"] = 0.0
        } else if (prices != null) {
            for (product in prices.keys()) {
                // Each product maps to its usd value, e.g. p: {usd: 4.99} stores 4.99 under p;
                // entries already cached for other products stay.
                legacyCache.WORKING_PROVIDERS[product] = prices.getJSONObject(product).getDouble("usd")
            }
        }

        // Success means the server answered with a body or with 204, whether or not any products
        // were listed.
        prices != null
    } == true

    /**
     * The workspace defaults to the shared workspace id when one is set, otherwise to the active
     * company id, and is evaluated at call time.
     */
    suspend fun fetchUserProfile(
        userId: Long,
        jwt: Boolean = false,
        workspaceId: String = sharedWorkspaceId?.toString() ?: getActiveCompanyId()
    ) = api.fetchUserProfile(userId, jwt, workspaceId)

    /**
     * Fetches the user profile and treats it as a failure if it has no roles.
     */
    suspend fun updateUserRoles(
        isActive: () -> Boolean
    ): UserDetailsResponse {
        // The first argument is the fixed 1L; isActive is handed to the user repository unchanged.
        val userDetailsResult = userRepository.fetchUserProfile(1L, isActive = isActive)

        val response = if (userDetailsResult is UserDetailsResponse.Success) {
            // A Success whose result is not a JSON object, or has no roles key, is downgraded; the
            // Fail wraps the same response, so callers still see its code and body.
            val disconnect = (userDetailsResult.result.result as? JSONObject)?.has("roles") != true

            if (disconnect) {
                UserDetailsResponse.Fail(userDetailsResult.result)
            } else {
                userDetailsResult
            }
        } else {
            // Failures from the user repository pass through as they are.
            userDetailsResult
        }

        return response
    }

    /**
     * listOf(content) is a List of BrandKitContent, so this resolves to the private overload and
     * skips the library-unlock check; the resulting map is then indexed by the content's type.
     */
    suspend fun <T: BrandKitAsset> getAsset(content: BrandKitContent, type: BrandKitContext): T? =
        getAssets<T>(listOf(content), type)?.get(content.type)

    suspend fun <T: BrandKitAsset> getAssets(keys: Collection<String>, brandKitContext: BrandKitContext): Map<String, T>? =
        withContext(defaultDispatcher) {
            // A locked library gives an empty map, not null, so callers can't tell it apart from a
            // kit with no matching assets.
            if (!isLibraryUnlocked)
                return@withContext emptyMap()

            // Keys keep their given order, and each key's contents are sorted by id. A duplicated
            // key adds its contents twice, and a null kit adds none.
            val contents = keys.flatMap { key ->
                getBrandKitContents(brandKitContext)?.filter { it.type == key }?.sortedBy { it.id }.orEmpty()
            }

            getAssets<T>(contents, brandKitContext)
        }

    private suspend fun <T: BrandKitAsset> getAssets(contents: List<BrandKitContent>, brandKitContext: BrandKitContext): Map<String, T>? =
        withContextCatching(dispatchers.default) {
            // The batched helper returns an untyped map. The cast to T is unchecked because of
            // erasure, so a wrong T only fails where a value is used.
            @Suppress("UNCHECKED_CAST")
            (getAssetsBatched(contents, brandKitContext) as Map<String, T>?)
        }

    suspend fun obtainLicense(media: Media, brandKitContext: BrandKitContext) = withContext(ioDispatcher) {
        // Runs the top-level license helper on the io dispatcher and returns whatever that helper
        // returns.
        obtainLicenseFor(media, brandKitContext)
    }

    suspend fun addFolder(name: String): com.dorderio.app.model.Folder? {
        // The cache key ties the new folder to the current user's project-folders cache; it is
        // built from userId before the thread switch.
        val cacheKey = Screen.PROJECT_FOLDERS.name.toCacheKey() + "_" + userId
        return withContext(defaultDispatcher) {
            addFolderRequest(name, 0L, cacheKey)
        }
    }

    /**
     * Only fetchBillingManagementUrl uses this in this class; the login state is read at call time
     * and passed as the first flag.
     */
    private suspend fun sendBatch(requests: List<Triple<String, MethodType, Any>>) =
        api.batchApiRequest<Any?>(requests, isUserLoggedIn, false, false)

    /**
     * Sends the (path, method, body) [requests] in one batch call. The second value is the whole
     * call (207 = each part carries its own status), the first the parts' results in request
     * order.
     */
    suspend fun syncList(requests: List<Triple<String, MethodType, RequestBody?>>): Pair<List<ApiResponse<Any?>>, ApiResponse<JSONArray>> =
        api.batchApiRequest(requests)

    /** Sends the JSON bodies of [requests] in one batch call; the results as [syncList] gives them. */
    suspend fun submitAll(requests: List<Triple<String, MethodType, JSONObject>>): Pair<List<ApiResponse<Any?>>, ApiResponse<JSONArray>> =
        api.batchApiRequest(requests)

    /**
     * The authenticate default is computed from the chosen baseUrl, so passing another baseUrl
     * changes whether credentials go out unless authenticate is given too; a body switches the
     * default method to POST.
     */
    suspend fun request(
        path: String,
        body: RequestBody? = null,
        baseUrl: String = ServerConfig.baseUrl,
        // Always set for the static assets and the other own hosts, otherwise only when logged in
        authenticate: Boolean = baseUrl == ServerConfig.assetsHost() ||
            baseUrl == ServerConfig.cdnUrl || baseUrl == ServerConfig.mediaUrl || isUserLoggedIn,
        method: MethodType = if (body != null) MethodType.POST else MethodType.GET,
        readFromCache: Boolean = false,
        isBinary: Boolean = false,
        skipErrorReport: Boolean = false,
        // An AI service call: it gets the extended timeouts
        isAiRequest: Boolean = false
    ) = api.request(path, body, baseUrl, authenticate, method, readFromCache, isBinary, skipErrorReport, isAiRequest, null)

    suspend fun fetchAssetsWithoutPagination(
        brandKitContext: BrandKitContext,
        type: BrandKitAssetType,
        context: Context,
        forceRefresh: Boolean = false,
        ids: Array<String>? = null
    ) = withContext(ioDispatcher) {
        // Builds a one-shot command object with this repository and runs it at once in the io
        // scope; forceRefresh and ids only reach that command.
        FetchBrandKitAssetsWithoutPagination(type, brandKitContext, this@Repository, ids, context, forceRefresh)(this)
    }

    /**
     * The company is always read with withPlaceholders false.
     */
    suspend fun fetchCompany(
        companyId: Long = activeCompanyIdLong,
        forceRefresh: Boolean = false
    ) = withContext(defaultDispatcher) {
        // Each call reads the company from the server, so a refresh is always made.
        fetchCompanyFromApi(this@Repository, companyId, withPlaceholders = false)
    }

    suspend fun fetchUserPlaceholderAssets(): Any? {
        // A personal workspace reads under the fixed id 1L and any other workspace under the
        // active company; the id is fixed before the switch to io.
        val companyId = if (isPersonalWorkspace) 1L else activeCompanyIdLong
        return withContextCatching(ioDispatcher) {
            fetchUserPlaceholderAssetsBlock(companyId)
        }
    }

    suspend fun updateWorkspace(
        workspaceId: String,
        name: String,
        description: String
    ): ApiCallResult<Unit, String> {
        // Serialised with Gson from WorkspaceRequest and sent as a PATCH to the company's path;
        // only 200 counts as success, and any other code is returned in the Failure.
        val body = gson.toJson(WorkspaceRequest(workspaceId, name, description)).toJsonRequestBody()
        val result = api.request(
            "brand/companies/%s".format(workspaceId),
            body,
            ServerConfig.apiBaseUrl,
            method = MethodType.PATCH
        )

        return if (result.code == 200) {
            ApiCallResult.Success(Unit)
        } else {
            ApiCallResult.Failure(result.code, "Failed to create workspace")
        }
    }

    suspend fun checkCompanyExists(workspaceId: String): ApiCallResult<Unit, String> {
        // A plain GET on the company path; the client's success flag, not one specific code,
        // decides whether the workspace counts as existing.
        val result = api.request(
            "brand/companies/%s".format(workspaceId),
            apiBaseUrl = ServerConfig.apiBaseUrl
        )

        return if (result.success) {
            ApiCallResult.Success(Unit)
        } else {
            ApiCallResult.Failure(result.code, "Failed to check workspace")
        }
    }

    suspend fun createCompany(json: JSONObject, name: String) = withContext(ioDispatcher) {
        // The second value names the parent company the new one is linked to.
        createCompanyRequest(json, name)
    }

    /** Creates the company (workspace) [name] at [domain] under the parent company [parentCompanyId]. */
    suspend fun createCompany(parentCompanyId: String, name: String, domain: String) =
        createCompany(JSONObject().put("name", name).put("domain", domain), parentCompanyId)

    suspend fun fetchBillingManagementUrl(): String? = withContext(defaultDispatcher) {
        // The companies list is requested with the flags false and true. A null result skips the
        // batch and returns the help-center address, or the default one, with plans-billing
        // appended.
        val companies = (api.getCompanies(false, true).result as JSONArray?)
            ?: return@withContext (Constants.helpCenterUrl ?: "https://help.example/") + "plans-billing"

        val requests = ArrayList<Triple<String, MethodType, Any>>()
        // One GET per company's payment profiles, with Unit standing for no body. The user's own
        // profile request is appended last, so results keep the company order and end with it.
        companies.mapObjectsTo(requests) { company ->
            Triple("brand/companies/${company.optLong("id")}/paymentprofiles", MethodType.GET, Unit)
        }
        val (results, response) = sendBatch(requests + Triple("payment/profiles/me", MethodType.GET, Unit))

        var url: String? = null
        // Multi-status means that at least one payment profile was found
        if (response.code == 207) {
            // Reached only on 207. Without the pricing.billing_management_url object in the
            // config, the method returns null, not the help page.
            val billingManagementUrls = configRepository.fetchConfig(true).first
                ?.optJSONObject("pricing")
                ?.optJSONObject("billing_management_url")
                ?: return@withContext null

            // Takes the first result whose provider has a non-empty URL in that object; an earlier
            // result whose provider has no URL is passed over.
            url = results.asSequence().mapNotNull { result ->
                (result.result as? JSONObject)?.optString("provider")?.let { provider ->
                    billingManagementUrls.optString(provider).takeIf { it.isNotEmpty() }
                }
            }.firstOrNull()
        }

        // No match, or an answer other than 207, falls back to the help-center billing page.
        url ?: (Constants.helpCenterUrl ?: "https://help.example/") + "plans-billing"
    }

    suspend fun fetchCampaign(campaignId: Long, useCache: Boolean, workspaceId: String): ApiResponse<JSONObject> {
        val response = api.fetchCampaign(campaignId, useCache, workspaceId)

        // Cached only when the caller asked to use the cache and a body came back; a failed fetch
        // leaves an older cached campaign in place.
        if (response.result != null && useCache) {
            legacyCache.campaigns[campaignId] = response.result
        }

        return response
    }

    /** The path of the automation subject: a template or a collection (campaign) of the active company, or a workspace. */
    private fun automationPath(type: AutomationType, templateId: Long, campaignId: Long, workspaceId: String) = when (type) {
        // The template and collection paths always use the active company; only the workspace case
        // uses the id passed in.
        AutomationType.TEMPLATE -> "brand/companies/${getActiveCompanyId()}/templates/$templateId"
        AutomationType.COLLECTION -> "brand/companies/${getActiveCompanyId()}/campaigns/$campaignId"
        AutomationType.WORKSPACE -> "brand/companies/$workspaceId"
    }

    /**
     * The automation JSON of a template or a collection (campaign), read with its placeholders.
     * Workspace automations have none: their subject is the active company itself.
     */
    suspend fun fetchAutomation(type: AutomationType, templateId: Long, campaignId: Long): ApiResponse<Any?> = withContext(ioDispatcher) {
        // The placeholders=true query is added to every type's path, and the host is apiHost().
        api.request(
            automationPath(type, templateId, campaignId, getActiveCompanyId()) + "?placeholders=true",
            apiBaseUrl = ServerConfig.apiHost()
        )
    }

    /** The placeholders the automation of a template, collection or workspace fills. */
    suspend fun fetchPlaceholders(type: AutomationType, templateId: Long, campaignId: Long, workspaceId: String): ApiResponse<Any?> =
        withContext(ioDispatcher) {
            // Appends /placeholders to the same subject path; here the workspace case uses the
            // given workspaceId.
            api.request(automationPath(type, templateId, campaignId, workspaceId) + "/placeholders", apiBaseUrl = ServerConfig.apiHost())
        }

    /** How the placeholders of [fetchPlaceholders] are configured (groups, user input mappings). */
    suspend fun fetchPlaceholdersConfiguration(type: AutomationType, templateId: Long, campaignId: Long, workspaceId: String): ApiResponse<Any?> =
        withContext(ioDispatcher) {
            api.request(
                automationPath(type, templateId, campaignId, workspaceId) + "/placeholders/configuration",
                apiBaseUrl = ServerConfig.apiHost()
            )
        }

    suspend fun fetchCompanies(sharedWorkspace: Boolean): ApiCallResult<List<Company>, String> = withContext(ioDispatcher) {
        // The second flag is false here, while the billing lookup passes true.
        val response = api.getCompanies(sharedWorkspace, false)
        logDebug("companies: " + response.result)
        val code = response.code

        // 204 counts as success too; a null array is passed straight to toCompanies.
        if (code == 200 || code == 204) {
            ApiCallResult.Success((response.result as JSONArray?).toCompanies(sharedWorkspace))
        } else if (code == 404 && !sharedWorkspace) {
            reportError(Exception("404 for " + ServerConfig.apiBaseUrl + "brand/companies"))
            ApiCallResult.Success(JSONArray().toCompanies(false))
        } else {
            ApiCallResult.Failure(code, "Failed to fetch workspaces")
        }
    }

    suspend fun fetchCredit(): Int? = withContext(defaultDispatcher) {
        // -1 marks a guest or a user with affiliation off; null, further below, marks a failed or
        // malformed answer.
        if (isGuestUser || !isAffiliateEnabled) {
            return@withContext -1
        }

        // Both notifications run on the main dispatcher. The start notice goes out before the
        // request, so listeners get it even if the call then fails.
        withContext(dispatchers.main) { notifyFetchingCredit() }

        val response = api.request("affiliation/funding", apiBaseUrl = ServerConfig.apiBaseUrl)
        val result = response.result as JSONObject?

        if (result == null || !result.has("available_funds")) {
            if (result != null) {
                // A body without available_funds is reported with its code; a missing body returns
                // null without a report.
                reportWarning(Exception("Weird result for affiliation/funding " + response.code + ": " + JsonHelper.stringify(result)))
            }
            return@withContext null
        }

        val credit = result.getInt("available_funds")
        // The credit is stored before the change notice, so listeners that read the preference see
        // the new value.
        prefs(null).put("prefsKeyCredit", credit)

        withContext(dispatchers.main) { notifyCreditChanged() }

        credit
    }

    suspend fun fetchMemberCountAndLimit(): ApiCallResult<Pair<Int?, Int>, Unit> = withContext(defaultDispatcher) {
        // The company id is captured up front, so the check at the end can detect a workspace
        // switch during the request.
        val companyId = activeCompanyIdLong
        val response = api.request(
            "brand/companies/%s/paymentprofiles".format(companyId.toString()),
            apiBaseUrl = ServerConfig.apiBaseUrl
        )

        var memberCount: Int? = null
        var memberLimit: Int? = null
        var expiredMemberCount: Int? = null
        val profiles = response.result as JSONArray?

        if (profiles != null) {
            // Every profile is scanned, and a later profile overwrites the numbers set by an
            // earlier one.
            for (profile in (0 until profiles.length()).mapNotNull { profiles.optJSONObject(it) }) {
                val info = profile.optJSONObject("info")
                val plan = info?.optJSONObject("plan")

                // Profiles without info, without plan or without the total_licenses_in_use field
                // are skipped.
                if (info != null && plan != null && plan.has("total_licenses_in_use")) {
                    try {
                        // Three cases. With subscriptions, the last active one with a quantity
                        // sets the count and the limit. Without them, an unexpired
                        // expiryTimeMillis takes info's quantity. Otherwise the profile is expired
                        // and only records a fallback count. E.g. 3 licenses in use and an active
                        // subscription of quantity 5 give (3, 5).
                        if (info.has("subscriptions")) {
                            val subscriptions = info.getJSONArray("subscriptions")
                            for (subscription in (0 until subscriptions.length()).mapNotNull { subscriptions.optJSONObject(it) }) {
                                if (subscription.optString("status") == "active" && subscription.has("quantity")) {
                                    memberCount = plan.getInt("total_licenses_in_use")
                                    memberLimit = subscription.getInt("quantity")
                                }
                            }
                        } else if (info.optLong("expiryTimeMillis") > System.currentTimeMillis()) {
                            if (info.has("quantity")) {
                                memberCount = plan.getInt("total_licenses_in_use")
                                memberLimit = info.getInt("quantity")
                            }
                        } else {
                            expiredMemberCount = plan.getInt("total_licenses_in_use")
                        }
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so the coroutine still stops; other parse
                        // errors are logged at level 6 and the loop moves on.
                        if (t is CancellationException) throw t
                        log(6, t)
                    }
                }
            }
        }

        // An expired profile's count is used only when no active profile supplied one.
        if (memberCount == null) {
            memberCount = expiredMemberCount
        }

        val code = response.code

        // With a 200 or 204 answer but no limit found, the limit becomes the included members plus
        // one, and an owner with no count is counted as 1; if includedMemberCount were 2, the
        // limit would be 3.
        if (memberLimit == null && (code == 200 || code == 204)) {
            if (memberCount == null && isWorkspaceOwner) {
                memberCount = 1
            }
            memberLimit = Constants.includedMemberCount + 1
        }

        // Only cache the numbers if the active workspace didn't change in the meantime
        if (companyId == activeCompanyIdLong) {
            // Stored even when null, so a failed lookup also clears the older numbers.
            Cache.memberCount = memberCount
            Cache.memberLimit = memberLimit
        }

        val limit = memberLimit
        // Success needs a limit plus either a count or a 204. A 204 with no profiles for a
        // non-owner gives Success(null, included + 1), while a 500 with no profiles leaves the
        // limit null and yields Failure(500).
        if (limit != null && (memberCount != null || code == 204)) {
            ApiCallResult.Success(Pair(memberCount, limit))
        } else {
            ApiCallResult.Failure(code)
        }
    }

    suspend fun generateImageOnTheFly(projectId: String, page: Int, pageId: Long): String? = withContext(dispatchers.io) {
        // The config comes from configRepository.fetchLocal. A null config, a missing ping object
        // or a missing flag all select the legacy route, because optBoolean defaults to true here
        // and only an explicit false leaves it.
        val config = configRepository.fetchLocal()

        if (config?.optJSONObject("ping")?.optBoolean("use_legacy_generate_on_the_fly", true) != false) {
            val response = api.request("design/generatejpegonthefly/$projectId/$page")
            // The legacy route returns an empty string on success, not a URL, and null on failure.
            return@withContext if (response.success) "" else null
        }

        // The newer route POSTs to the page's thumbnail path, keyed by pageId rather than by
        // projectId and page.
        val response = api.request(
            "business/pages/%s/thumbnail".format(pageId),
            apiBaseUrl = ServerConfig.apiBaseUrl,
            method = MethodType.POST
        )

        if (response.success) {
            val result = response.result as JSONObject?
            if (result != null) {
                // Returns the thumbnail field as optStringOrNull reads it, with null as its
                // fallback.
                return@withContext optStringOrNull("thumbnail", null, result)
            }
        }

        null
    }

    /**
     * How many of this user's conversions still wait for a result the server pushes to the device
     * (the stored PDF import and push-delivered conversion statuses that are still running). GUESS.
     */
    suspend fun getNumberOfPendingPushes(): Int = withContext(ioDispatcher) {
        // Counts 0 to 2 stored statuses. A missing value, the empty object {} or JSON that fails
        // to parse counts as not pending; only a parsed status with isActive true is counted.
        listOf("prefsKeyPdfImportStatus", "prefsKeyConvertStatus").count { key ->
            userPreferences.getString(key, null)
                ?.takeIf { it != "{}" }
                ?.let { fromJsonOrNull(it, object : TypeToken<ConversionStatus>() {}, "") }
                ?.isActive == true
        }
    }

    /**
     * Holds only the static entry point for template generation, which can be called without a
     * Repository instance.
     */
    companion object {
        /**
         * Polls for the zip of templates the generator writes for [jobId], downloads it and lists
         * its templates in [fragment] (see downloadGeneratedTemplates).
         */
        suspend fun singlePageTemplateGenerationAndDownload(
            jobId: String,
            fragment: GeneratedTemplates,
            limitPerPage: Int,
            shouldRefresh: Boolean
        ) = downloadGeneratedTemplates(jobId, fragment, limitPerPage, shouldRefresh)
    }
}
