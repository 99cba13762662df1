package com.dorderio.app

import com.dorderio.app.utilities.AppInfo


/**
 * The app's build and server settings under the names some callers use. Every server address comes
 * from [ServerConfig]; the app name from [AppInfo].
 */
object AppConfig {
    val appName: String get() = AppInfo.appName

    fun appName(): String = appName

    /** Running against the production server. */
    val isLiveServer: Boolean get() = ServerConfig.production

    /** A release (not a debug) build. */
    val isLiveBuild: Boolean get() = !BuildConfig.DEBUG

    val serverUrl: String get() = ServerConfig.serverUrl

    val apiUrl: String get() = ServerConfig.apiUrl

    val webUrl: String get() = ServerConfig.webUrl()

    val formatsCacheDuration: Long get() = ServerConfig.formatsCacheDuration

    fun baseUrl(): String = ServerConfig.baseUrl()

    fun apiHost(): String = ServerConfig.apiHost()
}
