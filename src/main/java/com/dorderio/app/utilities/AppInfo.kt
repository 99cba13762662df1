package com.dorderio.app.utilities

import android.net.Uri
import android.os.Build
import android.webkit.WebView
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

/**
 * What the app knows about itself, its build, the device and the user: names to show, the legal
 * pages, the store products, the file types it writes.
 */
object AppInfo {

    /**
     * How many marketing materials (templates) a business workspace can use: launch data "templates".
     * "marketing_materials_count" (GUESS key), 0 when the server sends none.
     */
    val marketingMaterialCount: Int get() = Dorderio.launchData?.optJSONObject("templates")?.optInt("marketing_materials_count", 0) ?: 0

    /**
     * Where each storage region (a project's master bucket up to its first dot) keeps the saved
     * versions of pages, with "%s" for the region's file host, served as a folder of the configured
     * server (as [com.dorderio.app.Endpoints.urls]); the last path segment stands for the file key,
     * which the history screen replaces with the version's name. GUESS: the real addresses are not
     * in the code; the regions are those of [Constants.bucketHosts].
     */
    val bucketFolders: Map<String, String>
        get() = Constants.bucketHosts.keys.associateWith { ServerConfig.serverUrl + "%s/{key}" }

    /** How long the stored list of the app's own ads is used before it is fetched again. */
    val adsListMaxAge: Long get() = java.util.concurrent.TimeUnit.DAYS.toMillis(1)

    //region Names

    /** The app's full name, "Could not connect to %s servers". */
    @get:JvmName("appNameValue")
    val appName: String get() = getTextResource(R.string.app_name_full)

    fun appName(): String = appName

    fun getAppName(): String = appName

    /** The count the customization-trial banner shows (its text takes a number, as use_d_custom_marketing_materials does elsewhere). */
    val displayName: Int get() = marketingMaterialCount

    fun displayName(): String = appName

    /** The maker's brand, as users contact and know it. */
    fun brandName(): String = getTextResource(R.string.app_name)

    val companyName: String get() = brandName()

    val serverName: String get() = brandName()

    val productName: String get() = com.dorderio.app.utilities.productName

    /** The build's flavour as shown to users: the brand. */
    val flavor: String get() = brandName()

    /**
     * Whom "Contact %s" names. The support address is not in the code, so the brand is named
     * (the contact buttons open the feedback form).
     */
    val supportEmail: String get() = brandName()

    fun supportContact(): String = supportEmail

    fun contactName(): String = supportEmail

    fun getSupportInfo(): String = supportEmail

    //endregion

    //region Pages

    /** The help centre, from the launch data; null when the server named none. */
    fun helpUrl(): String? = Dorderio.launchData?.optJSONObject("help_center")?.optString("url")?.takeIf { it.isNotEmpty() }

    /** What the help screen opens with: the help centre's address. */
    val helpCenterText: String? get() = helpUrl()

    /** The legal pages live on the web site, as the print and image terms do ("legal/.../?app=1"). */
    fun termsOfServiceUrl(): String = "${ServerConfig.baseUrl}legal/terms-of-service/?app=1"

    fun privacyPolicyUrl(): String = "${ServerConfig.baseUrl}legal/privacy-policy/?app=1"

    /** The hosts template preview images are served from (the assets host, as Template.imageUrl builds them). */
    val previewHosts: Map<String, String> get() = mapOf("assets" to ServerConfig.assetsHost())

    /** Friends a pro plus plan can be shared with (see AppConfig.maxInvitedFriends). */
    val shareableFriendCount: Int get() = com.dorderio.app.AppConfig.maxInvitedFriends

    /** The same count as [marketingMaterialCount] (UpgradeBusinessActivity's name). */
    val marketingMaterialsCount: Int get() = marketingMaterialCount

    /** The arguments of the privacy policy sentence (its link, twice). */
    val legalArgs: Array<Any> get() = arrayOf(privacyPolicyUrl())

    /** Workspace addresses are subdomains of the server's host: ".host". */
    val domain: String get() = "." + (Uri.parse(ServerConfig.baseUrl).host ?: "")

    /** Added to a workspace's name to make its full address. */
    val buildSuffix: String get() = domain

    //endregion

    //region Build and device

    val versionName: String get() = BuildConfig.VERSION_NAME

    /** The version of the WebView the editor runs in, empty when none is installed. */
    val chromeVersion: String
        get() = (if (Build.VERSION.SDK_INT >= 26) WebView.getCurrentWebViewPackage()?.versionName else null) ?: ""

    /** The languages the app has text in (its resource folders). */
    val defaultSupportedLanguages: Set<String> get() = setOf("en")

    /** Languages listed first, in this order. */
    val preferredLanguages: List<String> get() = listOf("en")

    //endregion

    //region Plans

    /**
     * How many members a workspace plan includes besides its owner. The code holds no such figure
     * (the server's own limit, Cache.userLimit / maxTeamMembers, wins where it is known), so none.
     */
    fun freeTeamMembers(): Int = 0

    fun teamSizeLimit(): Int = freeTeamMembers()

    val memberCount: Int get() = freeTeamMembers()

    fun memberCount(): Int = memberCount

    val teamMembersCount: Int get() = freeTeamMembers()

    val teamMemberCount: Int get() = freeTeamMembers()

    /** The formats this build is limited to; null as it is not limited to any. */
    val allowedFormats: Set<String>? get() = null

    /** The formats this build is made for, first the main one; null as it has none of its own. */
    val appFormats: List<String>? get() = null

    //endregion

    //region Store products

    /** The plan products, as set by the server config, else the app's defaults. */
    fun monthlyPlanSkus(): List<String> = skusFor("pro_plus_monthly", listOf("com.dorderio.pro.monthly.2"))

    fun annualPlanSkus(): List<String> = skusFor("pro_plus_annual", listOf("com.dorderio.pro.yearly.2"))

    fun weeklyPlanSkus(): List<String> = skusFor("pro_plus_weekly", listOf("com.dorderio.pro.weekly.1"))

    val skus: List<String> get() = weeklyPlanSkus() + monthlyPlanSkus() + annualPlanSkus()

    /** The credit packs. */
    val productIds: List<String> get() = listOf("credits.1.1", "credits.2.1", "credits.3.full.1")

    //endregion

    //region Files

    /** MIME types by the lowercase name of an export format or file extension. */
    val mimeTypes: Map<String, String> = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "svg" to "image/svg+xml",
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "webm" to "video/webm",
        "mp3" to "audio/mpeg",
        "zip" to "application/zip"
    )

    val extensionMimeTypes: Map<String, String> get() = videoExtensions

    /** The video files the app makes, by format. */
    val videoExtensions: Map<String, String> = mapOf("mp4" to "mp4", "gif" to "gif")

    //endregion
}
