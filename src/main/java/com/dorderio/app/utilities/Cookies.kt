/*
 * Keeps the WebView's cookies in step with the signed-in session, and handles sign-out, privacy
 * consent and deep links that carry credentials. getCookieDomains picks the hosts. setCookies and
 * setEditorCookies write session cookies and editor-load cookies to each of those hosts through
 * the shared CookieManager, and clearCookies removes every cookie. logOut records the login type,
 * then on the main dispatcher resets caches, session, consent, running services and notifications
 * before it decides where to navigate. A redirect link goes through retrieveCredentialsFrom, which
 * maps the link's host to an environment and a company domain. It may switch environment or
 * company, or log out, before it hands back token, hash and domain.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.ServerConfig
import com.dorderio.app.SignIn
import com.dorderio.app.activity.main.LicensePaymentActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.core.base.Config
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.deviceId
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.capitalize
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getLanguageCode
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.parseNumberOrNull
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.showWebPage
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.onesignal.OneSignal
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Returns the hosts that get cookies: the host of the HTTPS base URL, plus the WeBrand host and
 * its "editor." subdomain while the company flow is active.
 */
fun getCookieDomains(): List<String> {
    val domains = mutableListOf(
        "app.example"
    )
    try {
        var webHost = URL(ServerConfig.baseHttpsUrl).host
        // The placeholder entry is only a fallback; it is replaced here, so it stays only if the
        // base URL fails to parse.
        domains[0] = webHost
        if (isInCompanyFlow) {
            webHost = URL(ServerConfig.getWeBrandUrl()).host
            domains.add(webHost)
            domains.add("editor.$webHost")
        }
        // Any list reaching this point holds either one host or three, e.g. the base host, the
        // WeBrand host and "editor." followed by the WeBrand host.
        Logger2.debug("Set cookies for environments: ${domains.joinToString()}")
    } catch (e: Throwable) {
        // Only a malformed URL is logged and swallowed, which leaves the list as built so far;
        // cancellation and every other throwable propagate to the caller.
        if (e is CancellationException) throw e
        if (e !is MalformedURLException) throw e
        Logger2.log(4, e)
    }

    return domains.toList()
}

/**
 * Resolves the Firebase dynamic link in this activity's intent and passes the activity and the
 * link (or null) to callback. The activity is held in a nullable ref so the listeners can drop it.
 */
fun <T : ComponentActivity> T.getDynamicLink(callback: (T, Uri?) -> Unit) {
    var ref: T? = this

    FirebaseDynamicLinks.getInstance()
        .getDynamicLink(intent)
        .addOnSuccessListener { data ->
            ref?.let {
                // A success with no link data still calls back, with a null Uri.
                callback(it, data?.link)
            }
            // The ref is cleared after the first success, so the callback runs at most once for a
            // successful result.
            ref = null
        }
        .addOnFailureListener { callback(ref ?: return@addOnFailureListener, null) }

    // This coroutine suspends until the lifecycle scope is cancelled, i.e. the activity is
    // destroyed. Its finally block then nulls ref, so a late Firebase result neither calls back
    // into nor keeps a destroyed activity.
    lifecycleScope.launch {
        try {
            awaitCancellation()
        } finally {
            ref = null
        }
    }
}

/**
 * Outside the background-remover flavour, everything from the first capital letter onward is
 * stripped: "dorderioPres" becomes "dorderio".
 */
val appName = if (isBackgroundRemoverFlavor) "dorderioPres" else "dorderioPres".replace("[A-Z].*".toRegex(), "")
/**
 * The flavour is the rest of the name after appName, lowercased, e.g. "dorderioPres" minus
 * "dorderio" gives "pres". It is empty when the name has no capital letter.
 */
val flavour = if (isBackgroundRemoverFlavor) "dorderioPres" else "dorderioPres".substring(appName.length).toLowerCaseUS()
val productName = if (hasMicroAppFlavor) "Dorderio" else if (isPdfFlavor) "PDF_Editor" else if (isVideoFlavor) "Video_Editor" else "dorderioPres".capitalize()
/**
 * microApp is the MicroApp constant whose name equals the uppercased flavour, e.g. "PRES". It is
 * null when no constant matches, because valueOf throws IllegalArgumentException.
 */
val microApp = try {
    MicroApp.valueOf(flavour.toUpperCaseUS())
} catch (e: IllegalArgumentException) {
    null
}

/**
 * Builds the platform descriptor JSON. udid falls back to "unknown" without a device id, and
 * flavour is added only when it is non-empty, matching the flavour cookie in setCookies.
 */
fun getPlatformJson() =
    JSONObject()
        .put("platform", "android")
        .put("udid", deviceId ?: "unknown")
        .put("app_name", appName)
        .apply { if (flavour.isNotEmpty()) put("flavour", flavour) }

/**
 * Signs the user out and navigates according to flow. The work runs asynchronously on appScope, so
 * this returns before the session is cleared. andDo runs only if a screen is actually started at
 * the end.
 */
fun Context.logOut(flow: LogOutFlow = LogOutFlow.LOGIN_FAILURE, fromDelete: Boolean = false, accessLostToCompany: Company? = null, redirectUri: Uri? = null, andDo: (() -> Unit)? = null) {
    // RECOVER only marks the login failure as shown and opens LandingActivity in a new task; it
    // clears no caches or session.
    if (flow == LogOutFlow.RECOVER) {
        NetworkErrors.loginFailureShown = true
        startActivity(intentFor<LandingActivity>(
            "argLogOutFlow" to flow.ordinal
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } else if (flow != LogOutFlow.LOGIN_FAILURE || !NetworkErrors.loginFailureShown) {
        Dorderio.refreshRequested = true
        val activity = getActivity()
        val companyDomain = getCurrentCompany().domain

        // The login type must be read before clearUserSession runs below, because the stored
        // Google/Facebook tokens and the hashed password are checked in that order. Google wins
        // when several are present.
        val lastLoginType = when {
            Prefs.getString(Prefs.getPrefs(null), "userProfileKeyGoogleToken").isNotEmpty() -> "google"
            Prefs.getString(Prefs.getPrefs(null), "userProfileKeyFacebookToken").isNotEmpty() -> "facebook"
            hashedPassword.isNotEmpty() -> "email"
            else -> "none"
        }
        Analytics.logEventWithData("Log out", mapOf("flow" to flow.nameLowercase, "last_login_type" to lastLoginType))
        if (activity !is SignIn)
            // The session-stop callback is skipped while SignIn is on screen.
            Config.activityListener?.onSessionStop(applicationContext, activity.hashCode(), false)

        // Everything below runs on the main dispatcher after a 10 ms delay. activity and
        // companyDomain were captured beforehand and still describe the state before logout.
        Dorderio.appScope.launch(mainDispatcher) {
            delay(10L)

            Cache.setCompanies(null)
            Cache.setIndustries(null)
            Cache.clearCaches(false)
            Session.pendingEvents = JSONArray()
            Session.cache.clear()
            Dorderio.badgeCount = 0
            Config.setCustomAccentColor(null)
            LicensePaymentActivity.cartItems.clear()

            // Only an explicit ACTIVE logout also signs out of Google and Facebook; other flows
            // leave those provider sessions in place.
            if (flow == LogOutFlow.ACTIVE) {
                GoogleSignInHelper.signOut(this@logOut)
                logOutOfFacebook()
            }

            // Withdrawing consent also clears every cookie (see applyUserConsent); that clearing
            // runs asynchronously through invokeAsync.
            provideUserConsent(false)
            clearUserSession(fromDelete)
            EditorWebViewer.currentViewer = null
            // The shared editor WebView drops its viewer and reloads the default URL, so no
            // signed-in editor page stays loaded.
            EditorWebViewer.load(EditorWebViewer.defaultUrl)

            resetAppState(2, this@logOut, true)

            DownloadProjectService.delayingShare = false

            // Each background service is told to cancel only if it is currently registered as a
            // foreground service or in serviceClassById. This avoids starting an idle service just
            // to stop it.
            if (EditorSaveService::class.java.name in NotificationService.foregroundServices)
                startServiceSafely(intentFor<EditorSaveService>("CANCEL" to true).setData(null))
            if (DownloadProjectService::class.java.name in NotificationService.foregroundServices || DownloadProjectService::class.java.name in NotificationService.serviceClassById.values)
                startServiceSafely(intentFor<DownloadProjectService>("NotificationService:Internal:CANCEL_ALL" to true))
            if (PdfExportService::class.java.name in NotificationService.foregroundServices || PdfExportService::class.java.name in NotificationService.serviceClassById.values)
                startServiceSafely(intentFor<PdfExportService>("NotificationService:Internal:CANCEL_ALL" to true))
            // The PDF conversion, merge and convert-to-PDF services are cancelled only in the
            // presentations app, and PdfImportService only when the condition on the next check
            // holds.
            if (isPresentationsApp) {
                if (PdfConvertService::class.java.name in NotificationService.foregroundServices || PdfConvertService::class.java.name in NotificationService.serviceClassById.values)
                    startServiceSafely(intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_ALL" to true))
                if (PdfMergeService::class.java.name in NotificationService.foregroundServices || PdfMergeService::class.java.name in NotificationService.serviceClassById.values)
                    startServiceSafely(intentFor<PdfMergeService>("NotificationService:Internal:CANCEL_ALL" to true))
                if (ConvertToPdfService::class.java.name in NotificationService.foregroundServices || ConvertToPdfService::class.java.name in NotificationService.serviceClassById.values)
                    startServiceSafely(intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_ALL" to true))
            }
            if (isPresentationsUnlocked || isDorderioFlavor && !hasMicroAppFlavor) {
                if (PdfImportService::class.java.name in NotificationService.foregroundServices || PdfImportService::class.java.name in NotificationService.serviceClassById.values)
                    startServiceSafely(intentFor<PdfImportService>("NotificationService:Internal:CANCEL_ALL" to true))
            }
            // Removes every notification posted by the app, including progress notifications of
            // the services just cancelled.
            withNotificationManager(true) { cancelAll() }

            systemLocale.applyToSdk()

            // foreignTask is true when SignIn is on screen but the app owns no tasks of its own.
            // The appTasks lookup runs off the main thread, and the result controls whether SignIn
            // shows its sign-in UI.
            val foreignTask = activity is SignIn && withContext(defaultDispatcher) { activityManager.appTasks }.isEmpty()
            (activity as? SignIn)?.setSignInVisible(foreignTask)

            // A redirect link yields a LandingActivity intent only when it is not one of the app's
            // own schemes and retrieveCredentialsFrom returns credentials. In every other case the
            // fallback block runs.
            val intent = if (redirectUri == null) {
                null
            } else {
                (if (redirectUri.scheme == getTextResource(R.string.app_scheme) || redirectUri.scheme == getTextResource(R.string.app_scheme_pdf_or_micro_app) || redirectUri.scheme == getTextResource(R.string.app_scheme_any_app)) {
                    null
                } else {
                    retrieveCredentialsFrom(redirectUri).let {
                        if (it != null) {
                            val (token, hash, d) = it
                            intentFor<LandingActivity>(
                                "user_token" to token, "user_hash" to hash, "argCompanyDomain" to d
                            ).setData(redirectUri).apply {
                                // If the link's domain differs from the company active before
                                // logout, the task is rebuilt. For the same domain, an existing
                                // LandingActivity is reused and brought to the front.
                                if (d != companyDomain) {
                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                } else
                                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            }
                        } else null
                    }
                }) ?: run {
                    // The link is parked in activityCallback and opened through RedirectActivity
                    // once an activity hands itself to the callback after sign-in. The intent
                    // stays null here.
                    showToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                    Dorderio.activityCallback = {
                        it.startActivity(it.intentFor<RedirectActivity>().setData(redirectUri))
                    }

                    null
                }
            }

            // With no redirect intent, nothing is started if SignIn is already showing in the
            // app's own task. Otherwise LandingActivity is started with the flow, a new-session
            // request and the domain of the company whose access was lost.
            val finalIntent = intent ?: if (activity is SignIn && !foreignTask)
                null
            else
                intentFor<LandingActivity>(
                    "argLogOutFlow" to flow.ordinal,
                    "argStartSession" to true,
                    "argCompanyDomain" to accessLostToCompany?.getDomainWithSuffix()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).let {
                    // A ClipboardUrlHost activity keeps the existing task; any other activity is
                    // cleared from the back stack by the new LandingActivity.
                    if (activity is ClipboardUrlHost) it else it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            finalIntent?.let {
                val toolbarActivity = getToolbarActivity()

                // A toolbar activity starts the screen itself and receives andDo. Otherwise andDo
                // runs right after startActivity returns.
                if (toolbarActivity != null)
                    toolbarActivity.startScreen(it, andDo)
                else {
                    startActivity(it)
                    andDo?.invoke()
                }
            }
        }
    }
}

/**
 * Variant used at app start: it applies consent on the default dispatcher with fromAppStart set,
 * and suspends until crash reporting and analytics are initialised.
 */
suspend fun provideUserConsent(consent: Boolean, context: Dorderio) {
    withContext(defaultDispatcher) { applyUserConsent(consent, context.applicationContext, true) }
}

/**
 * Applies a consent decision to push, data-usage policy, crash reporting and analytics.
 * Initialisation and setting the user id happen for both values of consent.
 */
private fun applyUserConsent(consent: Boolean, context: Context, fromAppStart: Boolean) {
    // Only granting consent touches OneSignal here: it records consent and re-enables push.
    // Withdrawing consent does not disable push in this method.
    if (consent) {
        OneSignal.provideUserConsent(true)
        OneSignal.disablePush(false)
    }

    @Suppress("DEPRECATION")
    applyDataUsagePolicy(consent)

    // CrashReporter and Analytics are initialised again on every call, and then receive the
    // current user id.
    CrashReporter.initialize(context, fromAppStart)

    Analytics.init(context)

    val userId = getUserId()
    CrashReporter.setUser(userId)
    Analytics.setUserId(userId)

    // Withdrawing consent wipes every WebView cookie, including the session cookies written by
    // setCookies.
    if (!consent)
        clearCookies()
}

/**
 * Takes the application context before queuing the work, so the async job never keeps the calling
 * activity alive.
 */
fun Context.provideUserConsent(consent: Boolean) {
    val applicationContext = this.applicationContext
    Dorderio.invokeAsync { applyUserConsent(consent, applicationContext, false) }
}

/**
 * The JVM name is needed because the extension above compiles to the same static signature,
 * provideUserConsent(Context, boolean).
 */
@JvmName("provideUserConsentFor")
fun provideUserConsent(context: Context, consent: Boolean) = context.provideUserConsent(consent)

/**
 * With [shouldRecheckSalesSetting], only the data-use ("sales") setting is applied again for
 * [consent] (by default the consent the user already gave, as OneSignal keeps it), e.g. after a
 * purchase changed the account; otherwise the consent is provided as above.
 */
fun Context.provideUserConsent(consent: Boolean = OneSignal.userProvidedPrivacyConsent(), shouldRecheckSalesSetting: Boolean) {
    if (shouldRecheckSalesSetting) applyDataUsagePolicy(consent) else provideUserConsent(consent)
}

// cookies
fun setCookies() {
    // Writes the session cookies to every domain from getCookieDomains. It must run again after
    // login, logout or a locale change for the WebView to see the new values.
    Logger2.info("setCookies called")
    try {
        // The local copy reads the top-level flavour once for the whole loop.
        val flavour = flavour

        val cookieManager = CookieManager.getInstance()
        // Pending cookie writes are flushed to storage before new ones are set.
        cookieManager.flush()
        cookieManager.setAcceptCookie(true)
        val domains = getCookieDomains()
        for (domain in domains) {
            cookieManager.setCookie(domain, "user_token=$userToken")
            cookieManager.setCookie(domain, "user_hash=${getUserHash()}")
            cookieManager.setCookie(domain, "app_name=$appName")
            if (flavour.isNotEmpty()) {
                cookieManager.setCookie(domain, "flavour=$flavour")
            }
            // Outside the background-remover flavour, the ver cookie is the plain version string
            // "5.1.9".
            cookieManager.setCookie(domain, "ver=${if (!isBackgroundRemoverFlavor) "5.1.9" else "5.1.9".substringBefore('.').parseNumberOrNull()?.toInt()?.let { (it + (if (it < 1) 3 else 2)).toString() + "5.1.9".substringAfter('.') } ?: "5.1.9"}")
            cookieManager.setCookie(domain, "mobile=android")
            cookieManager.setCookie(domain, "locale=${appLocale.getLanguageCode()}")
            // editor_load_base_url_scripts is always reset to an empty value for each domain.
            cookieManager.setCookie(domain, "editor_load_base_url_scripts=")
        }

    } catch (t: Throwable) {
        // CancellationException is rethrown so coroutine cancellation still works. Any other
        // failure, e.g. a missing WebView provider, is only logged at level 6.
        if (t is CancellationException) throw t
        Logger2.log(6, t)
    }
}

/**
 * Sets the cookies the web editor reads when loading: `editor_load` (design id), `editor_load_view` (page) and
 * `editor_load_thumbnail` (thumbnail source and size). Clears them when [designId] is null.
 */
fun setEditorCookies(designId: String?, project: Project? = null, pageIndex: Int = 1, thumbnailUrl: String? = null, size: Size? = null) {
    Logger2.info("Set current editor project $designId with cookie")
    try {
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()
        cookieManager.setAcceptCookie(true)

        val domains = getCookieDomains()

        // Each cookie domain receives the same three editor cookies, so the editor sees them
        // whichever host it loads from.
        for (domain in domains) {

            if (designId != null) {
                // pageIndex is 1-based: pageIndex 1 reads pages[0]. Inside its own initializer,
                // thumbnailUrl still refers to the parameter, because the new local is not yet in
                // scope.
                val thumbnailUrl = "editor_load_thumbnail=" +
                (project?.pages?.getOrNull(pageIndex - 1)?.let {
                    // A page found in the project supplies the size and unit. Its src is the given
                    // thumbnailUrl, or else the page URL built with "/344/".
                    JSONObject()
                        .put("src", thumbnailUrl ?: it.getUrl("/344/"))
                        .put(
                            "size",
                            JSONObject()
                                .put("width", it.width)
                                .put("height", it.height)
                                .put("unit", it.unit)
                        )
                } ?: if (size == null || thumbnailUrl == null) "" else JSONObject()
                    .put("src", thumbnailUrl)
                    .put(
                        "size",
                        JSONObject()
                            .put("width", size.currentWidth)
                            .put("height", size.currentHeight)
                            .put("unit", "px")
                    ))

                // Cookie values are serialised JSON, e.g. editor_load_view={"page":2} and
                // editor_load={"design":"abc"}.
                val pageKey = "editor_load_view=${JSONObject().put("page", pageIndex)}"
                val designKey = "editor_load=${JSONObject().put("design", designId)}"

                Logger2.debug(thumbnailUrl)
                Logger2.debug(pageKey)
                Logger2.debug(designKey)

                cookieManager.setCookie(domain, thumbnailUrl)
                cookieManager.setCookie(domain, pageKey)
                cookieManager.setCookie(domain, designKey)

            } else {
                // A null designId blanks all three editor cookies instead of removing them.
                cookieManager.setCookie(domain, "editor_load=")
                cookieManager.setCookie(domain, "editor_load_view=")
                cookieManager.setCookie(domain, "editor_load_thumbnail=")
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Logger2.log(6, t)
    }
}

/**
 * Thin wrapper: passing a null designId blanks the editor cookies on every domain.
 */
fun clearEditorCookies() {
    setEditorCookies(null)
}

/**
 * Removes every cookie in the WebView store, not only those set by this file. Passing a null
 * callback means completion is not awaited.
 */
fun clearCookies() {
    try {
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeAllCookies(null)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Logger2.log(6, t)
    }
}

/**
 * Reads user_token and user_hash from a deep link and returns them with the company domain, or
 * returns null when navigation is instead handled here through logout, company switch or an error
 * dialog. Both callbacks are optional; logOut passes neither.
 */
fun Context.retrieveCredentialsFrom(deepLink: Uri, logOutOnUserOrEnvironmentOrDomainMismatchAndDo: (() -> Unit)? = null, switchCompany: ((Company?) -> Boolean)? = null): Triple<String?, String?, String?>? {
    val company = getCurrentCompany()
    var userToken = deepLink.getQueryParameter("user_token")
    var userHash = deepLink.getQueryParameter("user_hash")
    val host = deepLink.host
    // The company domain is the first label of a subdomain link, or the current company for editor links
    val domain = (if (isDorderioFlavor && !hasMicroAppFlavor && host != null && host.count { it == '.' } > 1) {
        host.substringBefore('.', "").nullIfEmpty()
    } else if (deepLink.path?.startsWith("/editor/") == true) company.domain else null) ?: "dorderio"
    // Hosts containing ".xyz" must end with one of three staging suffixes, or the link is rejected
    // with a toast. Every other host maps to the production base URL.
    val baseUrl = when {
        host != null && host.contains(".xyz") -> when {
            host.endsWith("stage-one.xyz.example") -> "https://stage-one.xyz.example/"
            host.endsWith("stage-two.xyz.example") -> "https://stage-two.xyz.example/"
            host.endsWith("stage-three.xyz.example") -> "https://stage-three.xyz.example/"
            else -> {
                showToastMessage("Host $host not supported")
                return null
            }
        }
        else -> "https://app.example/"
    }
    val environmentChange = baseUrl != ServerConfig.linkEnvironment
    val needsLogin = isNotLoggedIn

    // This branch runs when the link points to another environment, or when a signed-out user's
    // link carries a token and a hash different from the stored hash.
    if (environmentChange || (userToken != null && userHash != null && needsLogin && userHash != getUserHash())) {
        if (needsLogin) {
            // Signed out: the app logs out with the link as redirect target and switches
            // environment only inside the logout callback. With no callback nothing happens, but
            // null is still returned.
            if (logOutOnUserOrEnvironmentOrDomainMismatchAndDo != null) {
                RedirectTarget.LOG_OUT.go(this, deepLink.toString(), andDo = {
                    if (environmentChange) {
                        Prefs.setString(Prefs.getPrefs(null), "prefsKeyEnvironmentOverride", baseUrl)
                        switchEnvironment(this, baseUrl, true)
                    }
                    logOutOnUserOrEnvironmentOrDomainMismatchAndDo()
                })
            }
            return null
        } else {
            // Signed in: the environment override is stored and applied at once, and processing
            // continues with the same link.
            Prefs.setString(Prefs.getPrefs(null), "prefsKeyEnvironmentOverride", baseUrl)
            switchEnvironment(this, baseUrl, true)
        }
    }

    // A company switch is attempted only when the caller supplies switchCompany, the user is
    // signed out and the link's domain differs from the current company.
    if (switchCompany != null && needsLogin && company.domain != domain) {
        // "dorderio" means the default company; any other domain must match a cached company
        // exactly.
        val targetCompany = if (domain == "dorderio") getDefaultCompany() else Cache.getCompanies()?.firstOrNull { it.domain == domain }
        if (targetCompany == null) {
            if (isDorderioFlavor && !hasMicroAppFlavor) {
                // If no dialog is shown (null), a non-SignIn activity finishes at once; otherwise
                // it finishes when the dialog is dismissed.
                showNotPartOfCompany(this, domain)?.setOnDismissListener {
                    if (this !is SignIn)
                        getActivity()?.finish()
                } ?: run {
                    if (this !is SignIn)
                        getActivity()?.finish()
                }
            } else {
                var finishOnDismiss = this !is SignIn

                alertCompat(
                    R.string.could_not_load_url,
                    R.string.error
                ) {
                    // From Android 10 (API 29) only OK is offered. Older versions also offer
                    // opening the link in another app, excluding this package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        positiveButton(android.R.string.ok) {}
                    } else {
                        positiveButton(R.string.open_elsewhere) {
                            // Choosing "open elsewhere" stops the dismiss handler from finishing
                            // the activity; the web-page callback finishes it instead.
                            finishOnDismiss = false

                            getActivity()?.let { activity ->
                                showWebPage(
                                    activity,
                                    deepLink.toString(),
                                    R.string.could_not_load_url,
                                    arrayOf(this@retrieveCredentialsFrom.packageName)
                                ) {
                                    if (this@retrieveCredentialsFrom !is SignIn)
                                        getActivity()?.finish()
                                }
                            }
                        }

                        negativeButton(android.R.string.cancel) {}
                    }
                }.showCompat()?.setOnDismissListener {
                    if (finishOnDismiss)
                        getActivity()?.finish()
                } ?: run {
                    if (finishOnDismiss)
                        getActivity()?.finish()
                }
            }
        } else if (!switchCompany(targetCompany)) {
            // A known company that switchCompany refuses to switch to leads to a logout that keeps
            // the link as its redirect target.
            RedirectTarget.LOG_OUT.go(this, deepLink.toString(), andDo = logOutOnUserOrEnvironmentOrDomainMismatchAndDo)
        }
        return null
    }

    // A signed-out user with no company switch gets null, and switchCompany is called with null to
    // signal that nothing changed.
    return if (needsLogin) {
        switchCompany?.invoke(null)
        null
    } else {
        // A signed-in user always gets the triple, even when token or hash is missing. In that
        // case a toast about redirecting after sign-in is shown.
        if (userToken == null || userHash == null)
            showToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

        Triple(userToken, userHash, domain)
    }
}
