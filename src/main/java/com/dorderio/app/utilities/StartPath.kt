package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.util.Log
import android.webkit.CookieManager
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.initNotificationChannels
import com.dorderio.app.loadConfig
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.fragments.tour.ConvertStatusTypeToken
import com.dorderio.app.fragments.tour.ImportStatusTypeToken
import com.dorderio.app.model.Event
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.IndustryOption
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.prefs
import com.dorderio.core.base.put
import com.dorderio.core.base.schedule
import com.dorderio.core.util.LogFilters
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.throwableSummary
import com.onesignal.OneSignal
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cache
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import com.google.gson.reflect.TypeToken

/*
 * Names that the app's start (Dorderio, LandingActivity, SignIn) uses and that this package did not yet
 * declare.
 */

/** The app's own main flavour, the one that shows the animated app logo (not the PDF, video or background remover app). */
fun isFlagshipFlavor(): Boolean = isDorderioFlavor

/** A micro app, built and shipped as an app of its own. */
fun isStandaloneFlavor(): Boolean = hasMicroAppFlavor

/** Signs the Google account out of this app's Google sign-in client. */
fun GoogleAuthentication.Companion.signOut(context: Context) {
    createSignInClient(context).signOut()
}

/** Brings up the soft keyboard for this view, or hides it. */
fun View.showKeyboard(show: Boolean) {
    if (show)
        context.showKeyboard(this)
    else
        hideKeyboard(null)
}

/** Writes the web views' cookies, held in memory, to storage. */
fun flushCookies() {
    CookieManager.getInstance().flush()
}

/** Credits can be bought: they are enabled for the user, who is not in a workspace (a workspace doesn't buy credits). */
fun canBuyCredits(): Boolean = isCreditsEnabled && !isInCompanyFlow

/** The workspace [industry] (a sub-domain) is none of the known root industries in [options]. */
fun isUnknownIndustry(industry: String, options: List<IndustryOption>): Boolean =
    options.none { it.value == industry }

/**
 * Opens the workspace set-up (account set-up with the given [args], e.g. its create-workspace flow)
 * after [delay] milliseconds on the main thread, then runs [onDone].
 */
fun Context.openWorkspaceSetup(delay: Long, vararg args: Pair<String, Any?>, onDone: (() -> Unit)? = null) {
    val context = this
    delay.schedule {
        context.startActivity(context.intentFor<AccountSetupActivity>(*args).apply {
            // Started from outside an activity (the application, a service) it needs a task of its own.
            if (context !is Activity)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        onDone?.invoke()
    }
}

/** Room for HTTP responses kept on disk. */
private const val HTTP_CACHE_BYTES = 50L * 1024 * 1024

/**
 * Gives the shared HTTP client a disk cache in the app's cache folder and publishes the new client
 * as core's client too, so that both references stay the same instance.
 */
fun initHttpCache(context: Context) {
    httpClient = httpClient.newBuilder().cache(Cache(File(context.cacheDir, "http"), HTTP_CACHE_BYTES)).build()
    com.dorderio.core.util.httpClient = httpClient
}

/** The intro (tour) that the first start shows. */
object IntroState {
    /** The intro has been seen: later starts don't show it again (the app's "first_run" flag). */
    fun complete() {
        prefs(null).put("first_run", false)
    }
}

/**
 * Readies the utilities for the app's start: entries logged at [minPriority] and above become
 * breadcrumbs of the crash reporter, which is set up here (with the check for a crash on the
 * previous run when [checkCrash]) together with analytics.
 */
fun initUtilities(minPriority: Int, context: Context, checkCrash: Boolean) {
    LogFilters.add(
        { message: String -> CrashReporter.log(message) },
        { e: Throwable -> CrashReporter.log(e.throwableSummary) },
        { message: String, e: Throwable -> CrashReporter.log("$message: ${e.throwableSummary}") },
        *(minPriority..Log.ASSERT).toList().toIntArray()
    )
    CrashReporter.initialize(context, checkCrash)
    Analytics.init(context)
}

/**
 * Once the application is created, the consent the user gave (signed in or guest, as the cookies
 * are synced) is applied from the app start: crash reporting (with its check for a crash on the
 * previous run), analytics and the user id.
 */
fun onAppCreated(app: Dorderio) {
    Dorderio.appScope.launch {
        provideUserConsent(isSignedIn() || isGuest(), app)
    }
}

/** A context got the app locale: the JVM default follows it, so that formatting agrees. */
fun onLocaleApplied(locale: Locale) {
    if (Locale.getDefault() != locale)
        Locale.setDefault(locale)
}

/**
 * Reloads the cached brand kit (its cacheable asset types: colours, fonts, palettes, contents) from
 * the server, the user's and, for a workspace member, the workspace's. Nothing is loaded signed out.
 */
suspend fun refreshBrandKit(context: Context) {
    if (!isSignedIn())
        return

    val contexts = if (isCompanyMember()) listOf(BrandKitContext.USER_ASSETS, BrandKitContext.COMPANY_ASSETS)
    else listOf(BrandKitContext.USER_ASSETS)
    val types = BrandKitAssetType.values().filter { it.isCacheable }

    asyncAll(*contexts.flatMap { brandKitContext ->
        types.map { type ->
            suspend { Dorderio.repository.fetchAssetsWithoutPagination(brandKitContext, type, context, forceRefresh = true) }
        }
    }.toTypedArray())
}

/** Background work of the app start: the notification channels and the app config. */
suspend fun Dorderio.scheduleBackgroundWork() {
    initNotificationChannels()
    loadConfig()
}

/** A PDF was parsed into a project on the server: open project lists reload to show it. */
suspend fun onPdfParsed() = withContext(mainDispatcher) {
    Event("cmdRefreshProjects").postDelayed(0L)
}

/** The stored status under [key] (a pending import or conversion), read with its [token]; null when none or unreadable. */
private fun storedStatus(key: String, token: TypeToken<ConversionStatus?>): ConversionStatus? = try {
    getUserPrefs().getString(key, null)?.takeIf { it != "{}" }?.fromJsonOrNull(token, "")
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    logException(6, e)
    null
}

/**
 * The PDF push was handled in the app: the notification of the stored import status is removed,
 * as when the import's notification is handled from the notification list.
 */
fun onPdfPushHandled() {
    storedStatus("prefsKeyPdfImportStatus", ImportStatusTypeToken())?.let { OneSignal.removeNotification(it.notificationId) }
}

/**
 * The converted file of the push is being downloaded: the notification of the stored conversion
 * status is removed, as when the conversion is handled from the notification list.
 */
fun onFileConverted() {
    storedStatus("prefsKeyConvertStatus", ConvertStatusTypeToken())?.let { OneSignal.removeNotification(it.notificationId) }
}

/** Lines of a stack trace kept in a log entry: the throwable's line and the innermost frames. */
private const val LOG_STACK_LINES = 10

/** This stack trace shortened for a log entry to its first [LOG_STACK_LINES] lines. */
fun String.trimForLog(): String = lineSequence().take(LOG_STACK_LINES).joinToString("\n")

/**
 * Opens the support form with the [reason], the [exception] and the [data] of the failure in the
 * ticket; [append] adds more to it.
 */
fun Activity.contactSupport(
    reason: String? = null,
    exception: Throwable? = null,
    data: JSONObject? = null,
    append: ((JSONObject) -> Unit)? = null
) {
    showFeedbackFormAppendingData { jo ->
        reason?.let { jo.put("reason", it) }
        exception?.let { jo.put("error", it.toString()) }
        data?.let { jo.put("data", it) }
        append?.invoke(jo)
    }
}

/** Opens the support form of the [type], with a [screenshot] of the screen when asked; [append] adds to the ticket. */
fun Activity.contactSupport(type: Support, screenshot: Boolean, append: ((JSONObject) -> Unit)? = null) {
    showFeedbackForm(type = type, screenshot = screenshot, append = append)
}

/** The same, with the activity as the first argument. */
fun contactSupport(activity: Activity, reason: String? = null, exception: Throwable? = null) {
    activity.contactSupport(reason, exception)
}

/**
 * Tells the user something failed and offers to contact support. Contacting runs [getMissingAssets]
 * (the report of what is missing), then [onContact], by default the support form tagged with the
 * [reason]. Once the dialog is gone (or could not be shown) [browseAssets] and [onDismiss] run.
 */
fun Activity.showSupportDialog(
    reason: String = "android_error",
    title: String? = null,
    onDismiss: (() -> Unit)? = null,
    browseAssets: (() -> Unit)? = null,
    getMissingAssets: (() -> Unit)? = null,
    onContact: (() -> Unit)? = null
) {
    val dismissed = if (browseAssets != null || onDismiss != null) {
        { browseAssets?.invoke(); onDismiss?.invoke(); Unit }
    } else null
    val contact = {
        getMissingAssets?.invoke()
        onContact?.invoke() ?: contactSupport(reason)
    }
    if (title != null)
        showSuggestContactDialog(reason, title, onDismiss = dismissed, onContactClick = contact)
    else
        showSuggestContactDialog(reason, onDismiss = dismissed, onContactClick = contact)
}

/** The support form of the [type] (with the app's log when [includeLogs]); [json] fills the ticket. */
fun Activity.showSupportDialog(type: Support, includeLogs: Boolean = false, json: (JSONObject) -> Unit) {
    showFeedbackForm(type = type, includeLog = includeLogs, append = json)
}

/** The same, with the activity as the first argument. */
fun showSupportDialog(activity: Activity, reason: String, title: String?, onDismiss: (() -> Unit)?, onContact: () -> Unit) {
    activity.showSupportDialog(reason, title, onDismiss, onContact = onContact)
}

/**
 * Upgrades are not offered while a subscription of the user is on account hold: it is fixed in the
 * store (the account hold dialog), not bought again.
 */
@get:JvmName("isUpgradeBlockedValue")
val isUpgradeBlocked: Boolean get() = hasAccountHoldOrders

fun isUpgradeBlocked(): Boolean = isUpgradeBlocked
