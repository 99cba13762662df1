/*
 * Sends the user out of the app: sharing a video to YouTube, opening store listings and
 * subscription pages, deep-linking into companion apps and redirecting guests to sign-up. It also
 * holds a few regex patterns and small calculations. redirectToApp fills in defaults and delegates
 * to redirectTo. redirectTo runs on the activity's lifecycle scope and either starts a deep link
 * or launch intent, or falls back to openInStore. cancelSubscription connects a BillingHelper and
 * then opens the subscriptions page or the downgrade screen.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.net.toUri
import com.dorderio.app.utilities.isOk as isSuccess
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Media
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appPackage
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.Logger
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import org.jetbrains.anko.internals.AnkoInternals
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient


/**
 * Returns null when the share intent was started, and the result of the toast call when anything
 * failed. Online media passes its URL directly, while other media has its URI resolved on the IO
 * dispatcher.
 */
suspend fun ToolbarActivity.publishToYouTube(media: Media): Unit? {
    val error = try {
        val intent = Intent(Intent.ACTION_SEND).setPackage(App.YOUTUBE.pkg).setType("video/*").putExtra(
            Intent.EXTRA_STREAM,
            if (media.type == Media.typeOnlineUrl) media.url?.toUri()
            else withContext(ioDispatcher) {
                videoUri(this@publishToYouTube, media)
            }
        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Only an Activity can receive a result; any other context needs NEW_TASK to start an
        // activity at all.
        if (this is Activity)
            startActivityForResult(intent, 8001)
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        null
    } catch (e: Throwable) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of showing the
        // unsupported-operation toast.
        if (e is CancellationException) throw e
        Logger.log(6, e) // error level
        e
    }

    return error?.let { showToastRes(R.string.unsupported_operation) }
}

fun Context.openInStore(appName: String = App.THIS.pkg, campaignContent: String? = null, andDo: (() -> Unit)? = null) {
    // The UTM values are percent-encoded into one referrer parameter, added only when
    // campaignContent is non-null; URLEncoder turns "a b" into "a+b" inside utm_content.
    val campaign = if (campaignContent != null)
        "&referrer=utm_source%3DApp%26utm_medium%3DAndroid%26utm_term%3D${appLocale.language.toUpperCaseUS()}%26utm_content%3D${URLEncoder.encode(campaignContent, "utf-8")}%26utm_campaign%3D${if (hasMicroAppFlavor()) flavour else com.dorderio.app.utilities.appName}"
    else
        ""

    // Strips the debug suffix so the listing is looked up by the release id, e.g. "x.y.debug"
    // becomes "x.y".
    val pkg = appName.removeSuffix(".debug")

    Analytics.logEventWithData("Open app in store", mapOf("app" to pkg, "campaign" to campaign))

    startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$pkg$campaign".toUri()).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })

    // andDo runs right after the store is launched, not when the user returns.
    andDo?.invoke()
}

/**
 * Returns the order ID or logs the purchase JSON and throws; the message names the first product,
 * or an empty string when there are none.
 */
fun Purchase.requireOrderId() = orderId ?: IllegalStateException("Unexpected null order ID for purchase in state $purchaseState, auto renewing $isAutoRenewing, product ${products.firstOrNull() ?: products.joinToString()}").also {
    Logger.error("Null order ID was not expected for purchase in the given situation: $originalJson", it)
}.let { throw it }

fun Activity?.redirectTo(packageName: String, scheme: String, path: String,
                         sameUser: Boolean, campaignContent: String, callback: (() -> Unit)?) {
    val activity = this
    // With no activity, only the callback runs and nothing is launched.
    if (activity != null) {
        launchOnMain(activity.getLifecycleScope()) {
            // For the DORDERIO target, an installed DORDERIO_PRO also counts as installed.
            if (App.isInstalled(activity, packageName) ||
                (packageName == App.DORDERIO.pkg && App.DORDERIO_PRO.checkInstalled(activity))
            ) {
                val intent = if (path.isNotEmpty()) {
                    Intent(Intent.ACTION_VIEW, "$scheme://app/${if (sameUser) "${getUserId()}/" else ""}${path}".replace(' ', '_').toUri())
                } else
                    withContext(defaultDispatcher) {
                        launchIntentFor(activity, packageName)!!
                    }

                intent.run(activity::startActivity)

                callback?.invoke()
            } else {
                // An empty campaignContent becomes null, so no referrer is appended, and the
                // callback is passed on to run after the store opens.
                activity.openInStore(packageName, campaignContent.nullIfEmpty(), callback)
            }
        }
    } else callback?.invoke()
}

/**
 * Defaults: sameUser is true only when a path is given, and campaignContent falls back to the
 * path.
 */
fun Activity?.redirectToApp(target: App, path: String = "", sameUser: Boolean = path.isNotEmpty(),
                            campaignContent: String = path, callback: (() -> Unit)? = null) {
    redirectTo(target.pkg, target.scheme, path, sameUser, campaignContent, callback)
}

/**
 * Returns null when any argument is null or the two ratios are equal; value 10, with 3 and by 2
 * give 15.0.
 */
fun scaleByRatio(value: Int?, with: Float?, by: Float?): Float? {
    return if (value != null && with != null && by != null && with != by) {
        value * (with / by)
    } else
        null
}

/**
 * True only while no fetch has been attempted yet, whatever the result of any later fetch.
 */
fun isRemoteConfigNotFetched() = Firebase.remoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET

fun Context.openSubscriptionInStore(product: String) {
    val pkg = appPackage.removeSuffix(".debug")

    Analytics.logEventWithData("Open subscription in store", mapOf("product" to product))

    startActivity(Intent(
        Intent.ACTION_VIEW,
        "https://play.google.com/store/account/subscriptions?sku=$product&package=$pkg".toUri()
    ))
}

fun Context.cancelSubscription(andDo: (() -> Unit)?) {
    getToolbarActivity()?.showProgressDialog(R.string.checking_for_existing_purchases)

    // The context is held weakly because the billing callback may arrive after the screen is gone.
    val wContext = WeakReference(this)
    val bh = BillingHelper()

    bh.startConnection(this, null) { result ->
        val context = wContext.get()
        val activity = context?.getToolbarActivity()

        // Goes on to the subscriptions page when the connection succeeded and the activity is
        // absent or still running; otherwise it opens the downgrade flow.
        if ((context == null || activity == null || activity.isRunning) && result.isSuccess()) {
            wContext.get()?.let { c ->
                c.fetchIabFlavor {
                    wContext.get()?.openSubscriptionsInStore()
                    andDo?.invoke()
                }
            }
        } else {
            openDowngradeActivity(wContext, andDo, null)
        }
    }
}

fun List<FormatCategory>.getPrintableFormats(showAll: Boolean): List<LayoutFormat> {
    // The company-flow flag is read once, so every format is judged against the same value.
    val isCompanyFlow = isInCompanyFlow
    return asSequence().flatMap { category ->
        category.formats.asSequence().filter { format ->
            format.exactSizeMm && (showAll || format.printable(isCompanyFlow))
        }
    }.toList()
}

fun Context.signUpRedirect(@StringRes toastRes: Int? = null, andDo: (() -> Unit)?, redirectCallback: ((Activity) -> Unit)? = null) {
    Analytics.logEvent("Sign up redirect", true, true)

    toastRes?.let { showToastRes(it) }

    // The callback and the startup flag are set before LandingActivity starts, and startupComplete
    // is true only when a callback was given.
    Dorderio.activityCallback = redirectCallback
    Dorderio.startupComplete = redirectCallback != null

    val activity = getToolbarActivity()
    val intent = AnkoInternals.createIntent(this, LandingActivity::class.java, arrayOf("REDIRECT_FROM_GUEST_MODE" to true))

    if (this is ClipboardUrlHost)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // startScreen takes over andDo only when both andDo and a toolbar activity exist; otherwise
    // andDo runs straight after startActivity.
    if (andDo != null && activity != null)
        activity.startScreen(intent, andDo)
    else {
        startActivity(intent)

        andDo?.invoke()
    }
}

fun Context.openSubscriptionsInStore() {
    Analytics.logEvent("Open subscriptions in store", true, true)

    startActivity(Intent(
        Intent.ACTION_VIEW,
        "https://play.google.com/store/account/subscriptions".toUri()
    ))
}

@JvmField
val emailPattern: Pattern = Pattern.compile(
    "[a-zA-Z0-9+._%\\-]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" +
            "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+"
)

/**
 * Accepts exactly 6 or 8 hex digits after '#'.
 */
@JvmField
val colorCodePattern: Pattern = Pattern.compile("#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})")

/**
 * Group 1 is one run of decimal digits.
 */
@JvmField
val numberPattern: Pattern = Pattern.compile("(\\d+)")


/**
 * Group 1 holds all the digits and group 2 the optional last pair; "#11223344" gives "11223344"
 * and "44".
 */
@JvmField
val hexColorPattern: Pattern = Pattern.compile("#([a-fA-F0-9]{6}([a-fA-F0-9]{2})?)")

/**
 * Anchored; the number is 0–199, then an optional '*' and style word, so "150*bold" and even ""
 * match but "700" does not.
 */
@JvmField
val fontWeightPattern: Pattern = Pattern.compile("^(1?[0-9]?[0-9])?\\*?(italic|bold|thin|light|medium|black)?$")
