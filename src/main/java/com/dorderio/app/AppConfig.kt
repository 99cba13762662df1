package com.dorderio.app

import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.SkuLists


/**
 * The app's build and server settings under the names some callers use. Every server address comes
 * from [ServerConfig]; the app name from [AppInfo].
 */
object AppConfig {
    val appName: String get() = AppInfo.appName

    fun appName(): String = appName

    /** Running against the production server. */
    val isLiveServer: Boolean get() = ServerConfig.production

    /** Usage analytics are sent: only against the production server, so test traffic stays out (GUESS). */
    val analyticsEnabled: Boolean get() = isLiveServer

    /** A release (not a debug) build. */
    val isLiveBuild: Boolean get() = !BuildConfig.DEBUG

    val serverUrl: String get() = ServerConfig.serverUrl

    val apiUrl: String get() = ServerConfig.apiUrl

    val webUrl: String get() = ServerConfig.webUrl()

    val formatsCacheDuration: Long get() = ServerConfig.formatsCacheDuration

    fun baseUrl(): String = ServerConfig.baseUrl()

    fun apiHost(): String = ServerConfig.apiHost()

    /** How long a company's app shortcut (its logo) is kept before it is refreshed. */
    val shortcutUpdateInterval: Long get() = java.util.concurrent.TimeUnit.DAYS.toMillis(1)

    /** The most pages a PDF may have to be imported before signing in (launch data "pdf"; 0 = none). */
    fun pdfImportMaxPages(): Int = Dorderio.launchData?.optJSONObject("pdf")?.optInt("import_max_pages", 0) ?: 0

    /** The largest PDF, in MB, that may be imported before signing in (launch data "pdf"; 0 = none). */
    fun pdfImportMaxMb(): Int = Dorderio.launchData?.optJSONObject("pdf")?.optInt("import_max_mb", 0) ?: 0

    /**
     * A restricted build flavor: animation is off unless the launch data turns it on, and the logo
     * micro app is not offered. Read from the build flavor, as Usage's flavor checks are.
     */
    val restricted: Boolean get() = BuildConfig.FLAVOR.startsWith("restricted")

    /** Friends a pro plus plan can be shared with: the members a plan includes besides its owner. */
    val maxInvitedFriends: Int get() = SkuLists.includedSeats()

    /** The subscription products the upgrade screens offer (remote config, see [SkuLists.getSkus]). */
    val defaultProducts: List<String> get() = SkuLists.getSkus()

    /** The products of a pro-plus-only offer: the pro plus plans. */
    val proPlusOnlyProducts: List<String> get() = SkuLists.getSkus()

    /** The products of a pro-only offer: the same subscription plans (the tree knows no other pro products). */
    val proOnlyProducts: List<String> get() = SkuLists.getSkus()
}
