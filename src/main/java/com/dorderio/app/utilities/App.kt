package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.Fragment
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.prefs
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.presentations.R
import java.util.UUID

/**
 * The apps the code deals with: this app ([THIS]) and the maker's other apps, the social networks
 * posts are scheduled to, and the sources media is picked from.
 *
 * The ordinal doubles as a request code in the media source picker, which maps it back through
 * [values].
 *
 * [pkg] is the package on Android, empty where the code knows none (sources inside this app, and
 * the maker's apps whose packages the code doesn't show).
 */
enum class App(
    private val packageOnDevice: String = "",
    private val brandName: String? = null,
    private val icon: Int = 0,
    /** Posts can be scheduled to this network. */
    private val scheduling: Boolean = false,
    private val postsToProfile: Boolean = false,
    private val postsToPages: Boolean = false,
    private val uriScheme: String? = null,
    private val redirectTarget: RedirectTarget? = null
) {
    // This app and the maker's other apps
    THIS(icon = R.drawable.app_logomark),
    DORDERIO(icon = R.drawable.app_logomark),
    DORDERIO_PRO(icon = R.drawable.app_logomark),
    PDF_EDITOR("com.dorderio.pdfeditor", icon = R.drawable.ic_picture_as_pdf_24dp),
    WATT,
    COMMUNICATOR_AI,
    WE_BRAND,

    // Social networks
    FACEBOOK("com.facebook.katana", "Facebook", R.drawable.source_facebook, scheduling = true, postsToPages = true),
    INSTAGRAM("com.instagram.android", "Instagram", R.drawable.source_instagram, scheduling = true),
    INSTAGRAM_AND_FACEBOOK("com.instagram.android", "Instagram", R.drawable.source_instagram, scheduling = true, postsToPages = true),
    TWITTER("com.twitter.android", "Twitter", R.drawable.source_twitter, scheduling = true, postsToProfile = true),
    PINTEREST("com.pinterest", "Pinterest", R.drawable.source_pinterest, scheduling = true, postsToProfile = true),
    LINKEDIN("com.linkedin.android", "LinkedIn", R.drawable.source_linkedin, scheduling = true, postsToProfile = true, postsToPages = true),
    YOUTUBE("com.google.android.youtube", "YouTube", R.drawable.source_youtube),
    GOOGLE_PLUS("com.google.android.apps.plus", "Google+", R.drawable.source_google),

    // Apps designs are sent to
    WATTPAD("wp.wattpad", "Wattpad", uriScheme = "wattpad"),
    WATTPAD_BETA(brandName = "Wattpad", uriScheme = "wattpad"),

    // Media sources
    PLACEHOLDER,
    GALLERY(icon = R.drawable.ic_photo_library_24dp),
    CAMERA,
    MICROPHONE,
    CLIPBOARD,
    GIF,
    SVG,
    TRANSITION_FADE(icon = R.drawable.ic_fade_24dp),
    FILES(icon = R.drawable.ic_folder_open_24dp),
    GOOGLE_PHOTOS("com.google.android.apps.photos", "Google Photos", R.drawable.source_google),
    GOOGLE_DRIVE("com.google.android.apps.docs", "Google Drive", R.drawable.source_google),
    ONEDRIVE("com.microsoft.skydrive", "OneDrive"),
    DROPBOX("com.dropbox.android", "Dropbox"),

    // Features of the main app that the upgrade screen leads to
    SCHEDULER(redirectTarget = RedirectTarget.CREATE_SOCIAL),
    TEMPLATES,
    PRINT(redirectTarget = RedirectTarget.CREATE_PRINT),
    AUTOMATION;

    /** The package on this device; [THIS] is the running app. */
    val packageName: String
        get() = if (this == THIS) appPackageName else packageOnDevice

    val pkg: String get() = packageName

    fun packageName(): String = packageName

    fun packageId(): String = packageName

    /** The maker's store product of the app: the code shows none, so only [THIS] has one (its package). */
    val packageSku: String
        get() = if (this == THIS) appPackageName else packageOnDevice

    /** The scheme the app opens its own links with. */
    val scheme: String
        get() = uriScheme ?: when (this) {
            THIS -> getTextResource(R.string.app_scheme)
            PDF_EDITOR -> getTextResource(R.string.app_scheme_pdf_or_micro_app)
            DORDERIO, DORDERIO_PRO, WATT, COMMUNICATOR_AI, WE_BRAND -> getTextResource(R.string.app_scheme_any_app)
            else -> ""
        }

    /** The name shown to users: the brand of outside apps, this app's name, else the constant's name. */
    val title: String
        get() = brandName ?: when (this) {
            THIS -> getTextResource(R.string.app_name_full)
            GALLERY -> getTextResource(R.string.gallery)
            TRANSITION_FADE -> getTextResource(R.string.fade)
            GIF, SVG -> name
            else -> name.snakeToTitle()
        }

    val displayName: String get() = title

    fun displayName(): String = title

    fun actionTitle(): String = title

    fun nameLowercase(): String = toLowerCaseName()

    val iconRes: Int get() = icon

    fun iconRes(): Int = icon

    val iconId: Int get() = icon

    fun logo(): Int = icon

    /** The tint behind the network's icon. */
    val colorRes: Int get() = R.color.primary

    val color: Int get() = colorRes

    fun brandColor(): Int = colorRes

    fun isSchedulingSupported(): Boolean = scheduling

    fun supportsScheduling(): Boolean = scheduling

    /**
     * The platform name of a network posts are scheduled to, as formats name theirs (LayoutFormat.platform,
     * e.g. "instagram"): the constant's name in lower case ("instagram_and_facebook" holds both); empty for
     * apps and sources that are no such network. GUESS: the server's platform names follow the networks' names.
     */
    val platform: String
        get() = if (scheduling) toLowerCaseName() else ""

    val isSchedulable: Boolean get() = scheduling

    fun canPostToProfile(): Boolean = postsToProfile

    fun canPostToPages(): Boolean = postsToPages

    /** Posts go out through the network's API; the others get reminders to post by hand. */
    val canPostDirectly: Boolean get() = postsToProfile || postsToPages

    val canPostViaApi: Boolean get() = canPostDirectly

    val canPublish: Boolean get() = canPostDirectly

    val canPostNow: Boolean get() = canPostDirectly

    val canPublishNow: Boolean get() = canPostDirectly

    /** A reminder can hand the design to the network's app. */
    val canShare: Boolean get() = scheduling && packageOnDevice.isNotEmpty()

    /** Whether the maker's plan includes the app: the code shows no such list, so none is. */
    val isIncludedInPlan: Boolean get() = false

    /** The other package of the same app (the beta and the store build). */
    fun alternative(): App? = when (this) {
        WATTPAD -> WATTPAD_BETA
        WATTPAD_BETA -> WATTPAD
        DORDERIO -> DORDERIO_PRO
        DORDERIO_PRO -> DORDERIO
        else -> null
    }

    /** The largest page the app takes, null when the code knows no limit. */
    fun sizeLimit(): Int? = null

    fun isInstalled(context: Context): Boolean = isInstalled(context, packageName)

    fun isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } == true

    fun checkInstalled(context: Context): Boolean = isInstalled(context)

    fun hasAccess(context: Context): Boolean = isInstalled(context)

    fun hasAccess(fragment: Fragment): Boolean = isInstalled(fragment)

    /** This device knows only the running app's subscription. */
    fun hasActiveSubscription(context: Context): Boolean =
        packageName == context.packageName && hasActiveSubscription

    /** The running app is this one. */
    fun isCurrent(): Boolean = packageName.isNotEmpty() && packageName == appPackageName

    /**
     * Whether the app or source can be used: a network while the config keeps scheduling to it on
     * (ConfigRepositoryImpl), the camera where the device has one, another app once installed, and
     * the sources inside this app always.
     */
    @get:JvmName("getIsAvailable")
    val isAvailable: Boolean get() = isAvailable()

    fun isAvailable(): Boolean = appContextOrNull()?.let { isAvailable(it) } ?: false

    fun isAvailable(context: Context): Boolean = when {
        scheduling -> prefs(null).getBoolean("prefsKeySchedulingEnabledTo_$name", this != PINTEREST)
        this == CAMERA -> context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        this == MICROPHONE -> context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        this == THIS || packageName.isEmpty() -> true
        else -> isInstalled(context)
    }

    fun isAvailable(fragment: Fragment): Boolean = fragment.context?.let { isAvailable(it) } ?: false

    /** An account on the network is among the user's stored targets. */
    fun isLinked(context: Context): Boolean = getSocialTargets()?.any { it.network == this } == true

    fun isLinked(fragment: Fragment): Boolean = getSocialTargets()?.any { it.network == this } == true

    /** The store page of the app. */
    fun storeUrl(): String = "https://play.google.com/store/apps/details?id=${packageName.removeSuffix(".debug")}"

    fun storeLink(): String = storeUrl()

    /** The page the app is presented on: its store page. */
    val url: String get() = storeUrl()

    /**
     * The OAuth state sent with an authorization and checked on its redirect: the requesting
     * package, then a random token kept per network.
     */
    fun stateToken(): String {
        val prefs = prefs(null)
        val key = "prefsKeyOAuth2State_$name"
        val token = prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(key, it).apply()
        }
        return "$appPackageName:$token"
    }

    fun authorizationUrl(url: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter("state", stateToken()).build().toString()

    /** The network's sign-out page, opened first to switch accounts; none is known. */
    fun logOutUrl(): String = ""

    /** Opens the app (or the feature of the main app), or its store page when it's not installed. */
    fun launch(activity: Activity) {
        when {
            redirectTarget != null -> activity.redirectToApp(DORDERIO, redirectTarget.name.lowercase())
            this == TEMPLATES || this == AUTOMATION -> activity.redirectToApp(DORDERIO)
            else -> activity.redirectToApp(this)
        }
    }

    fun openOrInstall(fragment: Fragment) {
        fragment.activity?.let { launch(it) }
    }

    companion object {
        fun isInstalled(context: Context, packageName: String): Boolean {
            if (packageName.isEmpty())
                return false
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /** The maker's apps, which a link of ours must not be opened in (it would come back). */
        fun packageNames(): Array<String> =
            listOf(THIS, DORDERIO, DORDERIO_PRO, PDF_EDITOR, WATT, COMMUNICATOR_AI, WE_BRAND)
                .map { it.packageName }.filter { it.isNotEmpty() }.distinct().toTypedArray()

        fun browserArgs(): Array<String> = packageNames()

        fun webParams(): Array<String> = packageNames()
    }
}

private fun appContextOrNull(): Context? = com.dorderio.core.base.appContextOrNull

/** Null apps are never installed. */
fun App?.isAppInstalled(context: Context): Boolean = this?.isInstalled(context) == true
