package com.dorderio.app

import java.util.concurrent.TimeUnit

/**
 * Where the app's server lives and the settings that go with it.
 *
 * The server's base address is one setting, [serverUrl]. It is read at start from the system
 * property `dorderio.server.url`, else from the environment variable `DORDERIO_SERVER_URL`, else
 * it is the build's own address, [BuildConfig.BASE_HTTPS_URL]. Every other address (API, web,
 * editor, assets, PDF server, files) is derived from it, so pointing that one setting at another
 * machine moves the whole app there. An environment override (setEnvironmentOverride) replaces
 * it at run time.
 */
object ServerConfig {

    const val SERVER_URL_PROPERTY = "dorderio.server.url"
    const val SERVER_URL_ENV = "DORDERIO_SERVER_URL"

    /** Ends in a slash so that endpoints ("brand/companies/...") can be appended directly. */
    private fun withSlash(url: String) = if (url.endsWith("/")) url else "$url/"

    private fun initialServerUrl(): String {
        val configured = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(SERVER_URL_ENV)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.BASE_HTTPS_URL
        return withSlash(configured.trim())
    }

    /** The server's base address, with a trailing slash. */
    @JvmField
    var serverUrl: String = initialServerUrl()

    private val startUrl = serverUrl

    /**
     * The site whose links (retrieveCredentialsFrom) are this server's own: the address set at
     * start stands for the live site, as setEnvironmentOverride names it; an environment switched
     * to since stands for itself.
     */
    val linkEnvironment: String get() = if (serverUrl == startUrl) "https://app.example/" else serverUrl

    const val GOOGLE_APIS_URL_PROPERTY = "dorderio.googleapis.url"
    const val GOOGLE_APIS_URL_ENV = "DORDERIO_GOOGLEAPIS_URL"

    /**
     * Google's API host (the Google Fonts list), with a trailing slash: the system property
     * `dorderio.googleapis.url`, else `DORDERIO_GOOGLEAPIS_URL`, else Google's own address.
     */
    @JvmField
    var googleApisUrl: String = withSlash((System.getProperty(GOOGLE_APIS_URL_PROPERTY)?.takeIf { it.isNotBlank() }
        ?: System.getenv(GOOGLE_APIS_URL_ENV)?.takeIf { it.isNotBlank() } ?: "https://www.googleapis.com/").trim())

    const val GEOCODER_URL_PROPERTY = "dorderio.geocoder.url"
    const val GEOCODER_URL_ENV = "DORDERIO_GEOCODER_URL"

    /**
     * HERE's autocomplete geocoder host (the address suggestions), with a trailing slash: the system
     * property `dorderio.geocoder.url`, else `DORDERIO_GEOCODER_URL`, else HERE's own address.
     */
    @JvmField
    var geocoderUrl: String = withSlash((System.getProperty(GEOCODER_URL_PROPERTY)?.takeIf { it.isNotBlank() }
        ?: System.getenv(GEOCODER_URL_ENV)?.takeIf { it.isNotBlank() } ?: "https://autocomplete.geocoder.ls.hereapi.com/6.2/").trim())

    //region Environment

    /** One of the app's server setups; [DorderioApp] is the one a shipped build talks to. */
    class Configuration(val name: String, val isProduction: Boolean, val isStaging: Boolean) {
        override fun toString() = name
    }

    @JvmField
    val DorderioApp = Configuration("live", isProduction = true, isStaging = false)

    @JvmField
    val Staging = Configuration("staging", isProduction = false, isStaging = true)

    @JvmField
    val Development = Configuration("dev", isProduction = false, isStaging = false)

    /** The current setup; a release build starts on [DorderioApp]. */
    @JvmField
    var config: Configuration = if (BuildConfig.DEBUG) Development else DorderioApp

    /** Set when the user switched the environment and the app still has to act on it. */
    @JvmField
    var changedEnvironmentOverride = false

    // Set by setEnvironmentOverride from the chosen override address.
    @JvmField
    var IS_LIVE_SERVER = false
    @JvmField
    var IS_BUILD_SERVER = false
    @JvmField
    var IS_OVERRIDDEN_ENV = false
    @JvmField
    var IS_QA_ENVIRONMENT = false
    @JvmField
    var IS_QC_ENVIRONMENT = false

    val production: Boolean get() = config.isProduction
    val staging: Boolean get() = config.isStaging
    val isProduction: Boolean get() = production
    val isStaging: Boolean get() = staging
    val isDev: Boolean get() = !production && !staging
    val isDebug: Boolean get() = BuildConfig.DEBUG
    val isRelease: Boolean get() = !BuildConfig.DEBUG
    val isLive: Boolean get() = production || IS_LIVE_SERVER

    /** A QA or QC test server was chosen. */
    val isTest: Boolean get() = IS_QA_ENVIRONMENT || IS_QC_ENVIRONMENT

    /** The build (pre-release) server was chosen. */
    val isBeta: Boolean get() = IS_BUILD_SERVER

    /** A custom address, such as a server on this machine, was chosen. */
    val isLocal: Boolean get() = IS_OVERRIDDEN_ENV

    /** Certificate errors in the editor's web view are only let through off production. */
    val isSslStrict: Boolean get() = production

    /** AI and storage requests go to the primary region on production. */
    val usePrimaryServer: Boolean get() = production
    val useVirginia: Boolean get() = !production
    val useVirginiaFallback: Boolean get() = staging

    /** Payments run against the providers' live systems only for a production build. */
    val hasLiveCredentials: Boolean get() = production && !BuildConfig.DEBUG
    val instantPaymentTesting: Boolean get() = false

    /** The environment a request runs against: the server's base address. */
    val environment: String get() = serverUrl

    fun environment(): String = serverUrl

    fun currentEnvironment(): String = serverUrl

    //endregion

    //region Addresses

    @get:JvmName("baseUrlValue")
    val baseUrl: String get() = serverUrl

    fun baseUrl(): String = serverUrl

    fun getBaseUrl(): String = serverUrl

    fun getServerUrl(): String = serverUrl

    val serverPath: String get() = serverUrl

    /** The web site (legal pages, sign-in, cookies); served by the same server. */
    val baseHttpsUrl: String get() = serverUrl

    fun getWeBrandUrl(): String = serverUrl

    fun webHost(): String = serverUrl

    fun webUrl(): String = serverUrl

    val editorUrl: String get() = serverUrl

    @get:JvmName("apiUrlValue")
    val apiUrl: String get() = serverUrl

    /** The base address of the core API requests (the same server). */
    val apiCore: String get() = serverUrl

    fun apiUrl(): String = serverUrl

    val API_URL: String get() = serverUrl

    @get:JvmName("apiBaseUrlValue")
    val apiBaseUrl: String get() = serverUrl

    fun apiBaseUrl(): String = serverUrl

    fun getApiBaseUrl(): String = serverUrl

    fun apiHost(): String = serverUrl

    fun altApiHost(): String = serverUrl

    fun extraApiHost(): String = serverUrl

    fun HIGH_LEVEL_SERVER(): String = serverUrl

    val brandingApi: String get() = serverUrl

    /** Design viewer; getViewerUrl puts "viewer." in front of the host. */
    val VIEWER_URL: String get() = serverUrl

    val VIEWER_API_URL: String get() = serverUrl + "api/"

    /** Static assets (config files, fonts, thumbnails), sent without the user's credentials. */
    fun assetsHost(): String = serverUrl + "assets/"

    /** Mirror of [assetsHost], tried after a timeout there. */
    fun assetsFallbackHost(): String = serverUrl + "assets-mirror/"

    val cdnUrl: String get() = serverUrl + "cdn/"

    val mediaUrl: String get() = serverUrl + "media/"

    /** The PDF server (import, convert, merge, export). */
    val pdfServerUrl: String get() = serverUrl + "pdf-server/"

    /** The file storage host, without a trailing slash: keys are appended as "/folder/key". */
    fun serverUrl(): String = serverUrl + "files"

    /** The server's status address, pinged to tell network trouble from server trouble. */
    val pingUrl: String get() = serverUrl + "status"

    fun pingUrl(): String = pingUrl

    //endregion

    //region Limits and intervals

    /** Pages a PDF may have before the upgrade screen is shown. */
    const val PAGE_LIMIT = 50

    /** Megabytes a file may have before the upgrade screen is shown. */
    const val SIZE_LIMIT = 100

    /** The company whose shared fonts and user assets are fetched outside any workspace. */
    const val defaultCompanyId = 1L
    const val fontsCompanyId = 1L

    /**
     * resolveEndpoint pairs an endpoint with the base it is served from; that base tells the
     * request's API version. Versioned endpoints ("key?version") come from the API base and are
     * cached until the server's timestamp changes; the others go to the base address, in batches.
     */
    fun cacheBustApiVersion(): String = getApiBaseUrl()

    fun batchApiVersion(): String = getBaseUrl()

    val minimumFetchInterval: Long = TimeUnit.HOURS.toMillis(12)
    val creationConfigMaxAge: Long = TimeUnit.DAYS.toMillis(1)
    val templatesCacheDuration: Long = TimeUnit.HOURS.toMillis(1)
    val googleFontsCacheMillis: Long = TimeUnit.DAYS.toMillis(7)

    /** A file is uploaded again for the same address at most this often. */
    val reuploadInterval: Long = TimeUnit.HOURS.toMillis(1)

    fun minReuploadInterval(): Long = reuploadInterval

    //endregion

    //region Added for the formats cache, PDF export and timeout bookkeeping

    /** How long the stored formats of a company are used before they are fetched again: one hour. */
    val formatsCacheDuration: Long = TimeUnit.HOURS.toMillis(1)

    /** How long an upload or a conversion done for a source address is reused before it is redone. */
    val cacheDuration: Long = TimeUnit.HOURS.toMillis(1)

    /** The development server: every environment is served from the configured address. */
    fun devHost(): String = serverUrl

    /** The staging server: every environment is served from the configured address. */
    fun stagingHost(): String = serverUrl

    /** The brand (template and asset) host, the same base address as [getWeBrandUrl]. */
    fun brandHost(): String = getWeBrandUrl()

    //endregion
}
