/*
 * Sends app events to Firebase Analytics, Flurry and the app's own usage analytics (the top-level
 * sendEvent), and writes lines to the in-app debug log. init must run first: it sets or clears
 * firebaseAnalytics and starts Flurry, and every Firebase call is skipped while that field is
 * null. Most public functions are aliases that end in logEventWithData or the parameterless
 * logEvent. Those two drop everything while analytics is disabled, and hold back Flurry-bound
 * events in pendingEvents until a Flurry session is active. The checkout, purchase, offer,
 * download, share and auth helpers send their own Firebase bundle, then pass a data map on with
 * Firebase turned off, so the event is not logged to Firebase twice.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.dorderio.app.AppConfig as Config
import com.dorderio.app.Dorderio
import com.dorderio.core.base.getString
import com.dorderio.core.util.logException
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.qonversion.android.sdk.Qonversion
import com.qonversion.android.sdk.dto.QUserProperty
import java.util.concurrent.CancellationException
import java.util.logging.Level

object Analytics {
    /**
     * Null before init and whenever analytics is disabled. Every use is a safe call, so Firebase
     * logging is then silently skipped.
     */
    internal var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Call once at startup. Calling it again reuses the same FirebaseAnalytics instance but builds
     * Flurry again.
     */
    fun init(context: Context) {
        // When disabled, collection is switched off on the existing or a fresh instance, and the
        // field is cleared so later logging calls reach no Firebase instance.
        if (isDisabled()) {
            (firebaseAnalytics ?: FirebaseAnalytics.getInstance(context)).setAnalyticsCollectionEnabled(false)
            firebaseAnalytics = null
        } else {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context).also { firebase ->
                firebase.setAnalyticsCollectionEnabled(true)

                // Flurry is started only after the user has given privacy consent in OneSignal.
                // Without consent, Flurry.isSessionActive stays false and Flurry-bound events only
                // pile up in pendingEvents.
                if (OneSignal.userProvidedPrivacyConsent()) {
                    FlurryAgent.Builder()
                        .withLogEnabled(false)
                        .withCaptureUncaughtExceptions(false)
                        .withDataSaleOptOut(true)
                        .build(context, context.getString(R.string.flurry_api_key))

                    firebase.appInstanceId.addOnCompleteListener(AppInstanceIdListener())
                }
            }
        }
    }

    /**
     * True when Config.analyticsEnabled is false or isDebugPackage is true.
     */
    internal fun isDisabled() = !Config.analyticsEnabled || isDebugPackage

    /** Sends the event to the app's own usage analytics (sendEvent), with its non-null parameters. */
    private fun logUsageEvent(event: String, params: Map<String, String?>? = null) {
        // The cast is sound because filterValues has just removed every null value. The
        // package-qualified name routes the call to the top-level sendEvent rather than this
        // object's own sendEvent overloads.
        @Suppress("UNCHECKED_CAST")
        com.dorderio.app.utilities.sendEvent(event, params?.filterValues { it != null } as Map<String, Any>?)
    }

    /**
     * Runs on loggingDispatcher and does nothing when Dorderio.logger is null. With a color the
     * line is wrapped in a font tag; for example, logError("x") writes <font
     * color='#AA0000'>x</font>.
     */
    fun logInternal(log: String, color: String? = null) {
        Dorderio.invokeAsync(loggingDispatcher) {
            Dorderio.logger?.logp(Level.INFO, "", "", if (color != null) "<font color='$color'>$log</font>" else log)
        }
    }

    /**
     * Replays held events in insertion order, passing the stored flag as eventTrackedFirebase and
     * false as eventTrackedBySdk. The false keeps the replay from calling flush or
     * storePendingEvent again while pendingEvents is being iterated. It also keeps the replay from
     * sending the event to usage analytics a second time.
     */
    private fun flushPendingEvents() {
        synchronized(this) {
            pendingEvents.forEach { (event, params) ->
                val map = params.first
                if (map != null)
                    logEventWithData(event, map, params.second, false)
                else
                    logEvent(event, params.second, false)
            }

            // Cleared only after every replay. An exception thrown by a replay leaves the whole
            // map in place for the next flush.
            pendingEvents.clear()
        }
    }

    /**
     * Keyed by raw event name, holding the params (null for parameterless events) and the flag
     * that becomes eventTrackedFirebase on replay. A repeated name overwrites the earlier params
     * but keeps its original position in the order.
     */
    private val pendingEvents = LinkedHashMap<String, Pair<Map<String, String?>?, Boolean>>()

    private fun storePendingEvent(event: String, params: Map<String, String?>? = null, eventTrackedBySdk: Boolean = false) {
        synchronized(this) {
            pendingEvents[event] = Pair(params, eventTrackedBySdk)
        }
    }

    /**
     * A null or empty id counts as signed out. Flurry then gets "dummy", the OneSignal external id
     * is removed, and Qonversion logs out.
     */
    fun setUserId(userId: String?) {
        try {
            FlurryAgent.setUserId(if (userId?.isNotEmpty() == true) userId else "dummy")

            // The OneSignal external id is set only with privacy consent; without consent any
            // existing id is removed.
            if (userId?.isNotEmpty() == true && OneSignal.userProvidedPrivacyConsent())
                OneSignal.setExternalUserId(userId)
            else
                OneSignal.removeExternalUserId()

            // Qonversion is touched only when the qonversion_key string resource is non-empty.
            if (getString(R.string.qonversion_key).isNotEmpty()) {
                if (userId?.isNotEmpty() == true) {
                    Qonversion.sharedInstance.identify(userId)
                    Qonversion.sharedInstance.setProperty(QUserProperty.CustomUserId, userId)
                } else {
                    Qonversion.sharedInstance.logout()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(t)
        }
    }

    fun logEventWithData(
        event: String,
        params: Map<String, String?>,
        eventTrackedFirebase: Boolean = true,
        eventTrackedBySdk: Boolean = true
    ) {
        // Firebase gets the name lowercased with spaces turned into underscores. For example,
        // "Silent sign in" becomes "silent_sign_in", and usage analytics uses the same form.
        val firebaseEvent = event.toLowerCaseUS().replace(' ', '_')

        // While disabled, nothing reaches Firebase or Flurry. An event with eventTrackedBySdk is
        // stored together with its Firebase flag, so a later flush can still send it to Firebase.
        if (!isDisabled()) {
            try {
                if (eventTrackedFirebase)
                    // Each value goes into the Bundle as a string, and null values are kept as
                    // null entries.
                    firebaseAnalytics?.logEvent(
                        firebaseEvent,
                        params.let { map ->
                            Bundle().apply { map.forEach { (k, v) -> putString(k, v) } }
                        }
                    )

                logInternal("logEvent: $event: $params")

                // Flushing before logging the current event keeps older held events ahead of it.
                // Only calls with eventTrackedBySdk flush, which is the path replays never take.
                if (FlurryAgent.isSessionActive()) {
                    if (eventTrackedBySdk)
                        flushPendingEvents()

                    // The flavor entry overrides any "flavor" key already in params.
                    FlurryAgent.logEvent(event, params + ("flavor" to "dorderioPres"))
                } else if (eventTrackedBySdk)
                    // Firebase has already been handled above, so it is skipped on flush
                    storePendingEvent(event, params)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logException(Exception("Could not log event $event $params", t))
            }
        } else if (eventTrackedBySdk)
            storePendingEvent(event, params, eventTrackedFirebase)

        // Runs whether analytics is enabled or disabled, so usage analytics still receives events
        // while Firebase and Flurry are off.
        if (eventTrackedBySdk)
            logUsageEvent(firebaseEvent, params)
    }

    /**
     * Forwards with both flags true, so the event reaches Firebase, Flurry and usage analytics.
     */
    fun logEvent(event: String, params: Map<String, String?>) = logEventWithData(event, params)

    /** Conversion milestones the marketing attribution counts. */
    enum class Singular { SUCCESS_WORKSPACE }

    /** Logs a conversion milestone (e.g. a workspace set up) as an analytics event named after it ("success_workspace"). */
    fun singularEvent(event: Singular) = logEvent(event.name.toLowerCaseUS())

    fun track(event: String, params: Map<String, String?>) = logEvent(event, params)

    /** Logs how a silent sign-in went: the stored credentials used ([flow]: "g", "fb" or "email") and whether it signed the user in. */
    fun trackSilentSignIn(flow: String, signedIn: Boolean) = logEvent("Silent sign in", mapOf("flow" to flow, "success" to signedIn.toString()))

    fun trackEvent(event: String, params: Map<String, String?>) = logEvent(event, params)

    fun sendEvent(event: String, params: Map<String, String?>) = logEvent(event, params)

    /**
     * Without params this goes to the parameterless logEvent, with both flags passed through.
     */
    fun sendEvent(event: String, eventTrackedFirebase: Boolean, eventTrackedBySdk: Boolean) = logEvent(event, eventTrackedFirebase, eventTrackedBySdk)

    fun onEvent(event: String, eventTrackedFirebase: Boolean, eventTrackedBySdk: Boolean) = logEvent(event, eventTrackedFirebase, eventTrackedBySdk)

    fun event(event: String, params: Map<String, String?>) = logEvent(event, params)

    /**
     * The screen name is logged as an ordinary event.
     */
    fun trackScreen(screen: String, eventTrackedFirebase: Boolean, eventTrackedBySdk: Boolean) = logEvent(screen, eventTrackedFirebase, eventTrackedBySdk)

    fun logEventWithParams(event: String, params: Map<String, String?>) = logEvent(event, params)

    /** An event with one parameter, e.g. report("pdf_general_use", "value", userType). */
    fun report(event: String, key: String, value: String?) = logEvent(event, mapOf(key to value))

    fun log(event: String, params: Map<String, String?>) = logEvent(event, params)

    /**
     * Built with mapOf, so when a key appears twice the later pair's value is kept.
     */
    fun log(event: String, vararg params: Pair<String, String?>) = logEvent(event, mapOf(*params))

    /** A line in the debug log, shown in [color] when given. */
    fun log(message: String, color: String?) = logInternal(message, color)

    fun debugLog(message: String, color: String? = null) = logInternal(message, color)

    fun logMessage(message: String, color: String? = null) = logInternal(message, color)

    /** An error line in the debug log (errors show in dark red there). */
    fun logError(message: String) = logInternal(message, "#AA0000")

    fun track(event: String, eventTrackedFirebase: Boolean, eventTrackedBySdk: Boolean) = logEvent(event, eventTrackedFirebase, eventTrackedBySdk)

    /**
     * Same flow as logEventWithData, but Firebase gets no parameters and Flurry gets only the
     * flavor entry.
     */
    fun logEvent(
        event: String,
        eventTrackedFirebase: Boolean = true,
        eventTrackedBySdk: Boolean = true
    ) {
        val firebaseEvent = event.toLowerCaseUS().replace(' ', '_')

        if (!isDisabled()) {
            try {
                if (eventTrackedFirebase)
                    firebaseAnalytics?.logEvent(firebaseEvent, null)

                logInternal("logEvent: $event")

                if (FlurryAgent.isSessionActive()) {
                    if (eventTrackedBySdk)
                        flushPendingEvents()

                    FlurryAgent.logEvent(event, mapOf("flavor" to "dorderioPres"))
                } else if (eventTrackedBySdk)
                    storePendingEvent(event)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logException(Exception("Could not log event $event", t))
            }
        } else if (eventTrackedBySdk)
            // Stored with null params, so the flush replays it through logEvent rather than
            // logEventWithData.
            Analytics.storePendingEvent(event, null, eventTrackedFirebase)

        if (eventTrackedBySdk)
            logUsageEvent(firebaseEvent)
    }

    /**
     * Returns early while disabled, so nothing is stored for these events.
     */
    fun logCheckout(
        flow: String,
        product: String,
        price: Double,
        currency: String? = "USD",
        reason: String,
        method: String = flow,
        extras: Map<String, String>? = null
    ) {
        if (isDisabled())
            return

        try {
            // The event name depends on method: "g" gives "begin_checkout" and "card" gives
            // "begin_checkout_card".
            var event = "begin_checkout"

            if (method != "g")
                event += "_$method"

            // A credits method takes the reason as a prefix. For example, reason "export" with
            // method "credits" gives "export_begin_checkout_credits", logged with Firebase on and
            // without price or currency.
            if (method.contains("credits")) {
                logEventWithData(
                    "${reason}_$event",
                    mapOf("product" to product, "flow" to flow),
                    true,
                    true
                )
            } else {
                val data = mapOf(
                    "flow" to flow,
                    "flavor" to "dorderioPres",
                    "product" to product,
                    "reason" to reason,
                    "price" to "$price",
                    "currency" to currency
                )

                // item_category is the text after the last dot, or the whole product when there is
                // no dot. For example, "plan.pro_month" gives "pro_month".
                firebaseAnalytics?.logEvent(
                    event,
                    bundleOf(
                        "flow" to flow,
                        "method" to method,
                        "items" to arrayOf(
                            bundleOf(
                                "item_name" to product,
                                "item_category" to product.substringAfterLast('.', product)
                            )
                        ),
                        "value" to price,
                        "currency" to currency,
                        "affiliation" to reason
                    )
                )

                // Firebase is turned off here because the bundle above already logged the event.
                // In extras + data, the data values win on duplicate keys.
                logEventWithData(event, if (extras != null) extras + data else data, false, true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log checkout $flow $reason", t))
        }
    }

    fun logShowOffer(offer: String?, reason: String) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "view_promotion",
                bundleOf(
                    "promotion_name" to offer,
                    "promotion_id" to reason
                )
            )

            // The Flurry and usage event name embeds the offer. For example, offer "trial" gives
            // "Show trial offer".
            logEventWithData("Show $offer offer", mapOf("reason" to reason), false, true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log show offer $offer $reason", t))
        }
    }

    /**
     * Follows the same shape as logCheckout, except the method always follows "purchase_" in the
     * name.
     */
    fun logPurchase(
        success: Boolean,
        flow: String,
        product: String,
        price: Double,
        currency: String = "USD",
        reason: String,
        method: String = flow,
        extras: Map<String, String>? = null
    ) {
        if (isDisabled())
            return

        try {
            // For example, method "card" gives "purchase_card", and a failure gives
            // "purchase_card_failed".
            var event = "purchase_$method"

            if (!success)
                event += "_failed"

            if (method.contains("credits")) {
                logEventWithData(
                    "${reason}_$event",
                    mapOf("product" to product, "flow" to flow),
                    true,
                    true
                )
            } else {
                val data = mapOf(
                    "flow" to flow,
                    "flavor" to "dorderioPres",
                    "product" to product,
                    "reason" to reason,
                    "price" to "$price",
                    "currency" to currency
                )

                firebaseAnalytics?.logEvent(
                    event,
                    bundleOf(
                        "method" to flow,
                        "items" to arrayOf(
                            bundleOf(
                                "flow" to flow,
                                "method" to method,
                                "item_category" to product.substringAfterLast('.', product)
                            )
                        ),
                        "value" to price,
                        "currency" to currency,
                        "affiliation" to reason
                    )
                )

                logEventWithData(event, if (extras != null) extras + data else data, false, true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log purchase $flow $reason $success", t))
        }
    }

    fun logDownload(format: String, from: String) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "download",
                bundleOf(
                    "content_type" to format,
                    "item_id" to format,
                    "method" to from
                )
            )
            // The usage event carries only the format; the from value reaches Firebase alone, as
            // "method".
            logEventWithData("eventDownload", mapOf("format" to format), false, true)
        } catch (t: Throwable) {
            logException(Exception("Could not log download format $format", t))
        }
    }

    fun logShare(what: String, method: String?) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "share",
                bundleOf(
                    "content_type" to what,
                    "item_id" to what,
                    "method" to method
                )
            )
            logEventWithData("eventShare", mapOf("from" to method, "what" to what), false, true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log share $what $method", t))
        }
    }

    /**
     * Firebase gets "sign_up" or "sign_up_failed", with success as 1 or 0 in a Long.
     */
    fun logRegister(flow: String, success: Boolean, eventTrackedBySdk: Boolean) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "sign_up" + if (success) "" else "_failed",
                bundleOf(
                    "method" to flow,
                    "success" to if (success) 1L else 0L
                )
            )
            logEventWithData("eventRegister", mapOf("flow" to flow, "success" to "$success"), false, true)
            // Also sends "First auth success" or "First auth failed" to every target; Firebase
            // names it "first_auth_success" or "first_auth_failed".
            if (eventTrackedBySdk)
                logEvent("First auth " + if (success) "success" else "failed", true, true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log register $flow $success", t))
        }
    }

    /** A finished purchase attempt (success or failure) of a payment screen. */
    fun logPurchaseResult(success: Boolean, flow: String, product: String, price: Double, reason: String) =
        logPurchase(success, flow, product, price, reason = reason)

    /** A card payment started through Stripe. */
    fun logStripeEvent(flow: String, product: String, price: Double, reason: String) =
        logCheckout(flow, product, price, reason = reason)

    fun trackSignUp(flow: String, success: Boolean, eventTrackedBySdk: Boolean) = logRegister(flow, success, eventTrackedBySdk)

    fun trackSignIn(flow: String, success: Boolean, eventTrackedBySdk: Boolean) = logSignIn(flow, success, eventTrackedBySdk)

    /**
     * Mirrors logRegister, with "login" or "login_failed" in Firebase and "eventSignIn" for Flurry
     * and usage analytics.
     */
    fun logSignIn(flow: String, success: Boolean, eventTrackedBySdk: Boolean) {
        if (isDisabled())
            return

        try {
            firebaseAnalytics?.logEvent(
                "login" + if (success) "" else "_failed",
                bundleOf(
                    "method" to flow,
                    "success" to if (success) 1L else 0L
                )
            )
            logEventWithData("eventSignIn", mapOf("flow" to flow, "success" to "$success"), false, true)
            if (eventTrackedBySdk)
                logEvent("First auth " + if (success) "success" else "failed", true, true)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("Could not log sign in $flow $success", t))
        }
    }
}
