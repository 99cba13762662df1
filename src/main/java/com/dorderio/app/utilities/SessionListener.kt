/*
 * Reacts to app session callbacks from Config.ActivityListener. At session start it refreshes
 * data, shows pending account-hold or limited-offer prompts and checks Google Play purchases; at
 * session stop it ends the session and posts a SessionStopEvent that onEvent later handles. The
 * purchase check is a callback chain: onSessionStart opens a BillingHelper connection and queries
 * inventory. checkInventory then handles at most one newly cancelled purchase before
 * checkAccountHold restores a held subscription or validates, acknowledges and consumes the
 * remaining purchases. These steps share state through sets of order keys kept in user preferences
 * and, for invalid orders, in default preferences.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.utilities.isCompaniesUser as hasTeamAccess
import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.utilities.PurchaseChecks
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.ServerStatus
import com.dorderio.app.model.SessionStopEvent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.base.Config
import com.dorderio.core.base.activityCount
import com.dorderio.core.base.booleanValue
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.longValue
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.string
import com.dorderio.core.base.stringSet
import com.dorderio.core.base.stringValue
import com.dorderio.core.util.BusEvent
import com.dorderio.core.util.ClipboardUrlHost
import com.dorderio.core.util.activityScope
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.containsString
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.base.ScreenTracking
import com.dorderio.core.util.showWithKeys
import com.dorderio.core.util.toJson
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Receives the repository for API refreshes and company fetches, an application-wide scope for
 * work that must outlive the first activity, and the dispatchers used for the refresh.
 */
class SessionListener(
    private val repository: Repository,
    private val applicationScope: CoroutineScope,
    private val dispatchers: AppDispatchers
) : Config.ActivityListener {

    /**
     * Looks for a purchase the store reports as no longer auto-renewing that has not been recorded
     * as cancelled, validates it on the server and records the cancellation. It either opens the
     * downgrade screen or continues into checkAccountHold with the same preference sets.
     */
    private fun checkInventory(
        activity: Activity,
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        restoredPurchaseToken: String?
    ) {
        // Every sku comparison below depends on the variant. When the fetch yields null, nothing
        // runs and the billing connection is left as it is.
        fetchSkuVariant(activity) { variant ->
            if (variant != null) try {
                // Skips all work if the activity was destroyed or no activity is running while the
                // variant was being fetched.
                if (!activity.isDestroyed && activityCount != 0) {
                    val subscriptionSkus = Constants.subscriptionSkus()
                    // A purchase counts as a subscription when any of its skus, after the variant
                    // is applied, is in the subscription sku list.
                    val subscriptions = purchases.filter { purchase ->
                        purchase.skus.any { sku -> subscriptionSkus.contains(applySkuVariant(sku, variant)) }
                    }
                    val userPrefs = userPrefs()
                    // Mutable copies, so that the later add and remove calls report whether
                    // anything changed and preferences are written only then.
                    val accountHoldOrderIds = userPrefs.stringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
                    val cancelledOrderIds = userPrefs.stringSet("prefsKeyCancelledOrderIds").toMutableSet()

                    // A purchase that no longer renews and has not been handled as cancelled yet
                    val cancelledPurchase = purchases.firstOrNull { purchase ->
                        !purchase.isAutoRenewing && purchase.orderId != null &&
                            !cancelledOrderIds.contains(purchase.orderId) &&
                            (purchase in subscriptions || purchase.skus.none { sku ->
                                sku.contains(".lifetime.") || sku.startsWith("credits.1.1".substringBefore('.'))
                            })
                    }

                    // Only one cancelled purchase is handled per check because firstOrNull is
                    // used; others are picked up in later sessions once this one is recorded.
                    if (cancelledPurchase != null) {
                        // Product details are matched against the variant-applied sku, the same
                        // way subscriptions were detected above.
                        val details = productDetails.firstOrNull { skuDetails ->
                            cancelledPurchase.skus.any { sku -> applySkuVariant(sku, variant) == skuDetails.sku }
                        }
                        // A purchase is validated as a subscription unless it is outside the
                        // subscription list and one of its skus is a lifetime or credits product.
                        // "credits.1.1".substringBefore('.') yields "credits".
                        val isSubscription = cancelledPurchase in subscriptions || cancelledPurchase.skus.none { sku ->
                            sku.contains(".lifetime.") || sku.startsWith("credits.1.1".substringBefore('.'))
                        }

                        // The callback re-checks the activity and sign-in state, because
                        // validation finishes asynchronously and the user may have left or signed
                        // out.
                        cancelledPurchase.validateOnServer(activity, details, isSubscription) { response ->
                            if (!activity.isDestroyed && activityCount > 0 && isSignedIn()) {
                                val status = response.status
                                // Status 402 is deliberately grouped with success. A 402 or any
                                // status below 300 records the cancellation, while other statuses
                                // of 300 or more are only noted and the flow moves on.
                                if (status >= 300 && status != 402) {
                                    // A 409 marks the order as foreign in the user's preferences.
                                    // A 400 marks it invalid in default preferences, so the mark
                                    // is shared across users. Both sets feed knownOrderIds in
                                    // checkAccountHold.
                                    if (status == 409) {
                                        userPrefs.putStringSet(
                                            "prefsKeyForeignOrderIds",
                                            userPrefs.stringSet("prefsKeyForeignOrderIds") + orderKey(cancelledPurchase)
                                        )
                                    } else if (status == 400) {
                                        defaultPrefs(null).putStringSet(
                                            "prefsKeyInvalidOrderIds",
                                            defaultPrefs(null).stringSet("prefsKeyInvalidOrderIds") + orderKey(cancelledPurchase)
                                        )
                                    } else {
                                        logException(Exception("processGooglePayment failed for ${cancelledPurchase.orderId}, status: $status"))
                                    }
                                } else {
                                    val isBusiness = cancelledPurchase.skus.any { sku -> sku.contains(".business.") }
                                    Analytics.trackEvent(
                                        (if (isBusiness) "Business" else "Premium") + " cancelled on Play Store",
                                        mapOf("possible_account_hold" to "n")
                                    )
                                    // add is true only for an order key not already in the
                                    // cancelled set, and remove is true only if the key was under
                                    // account hold. For example, with an empty cancelled set and
                                    // the key on hold, both sets are rewritten.
                                    val added = cancelledOrderIds.add(orderKey(cancelledPurchase))
                                    val removed = accountHoldOrderIds.remove(orderKey(cancelledPurchase))
                                    if (added) {
                                        userPrefs.putStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds)
                                    }
                                    if (removed) {
                                        userPrefs.putStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)
                                    }
                                    // Only a first-time cancellation leads to the downgrade
                                    // screen. It passes the cancelled purchase as JSON so that
                                    // screen can offer a replacement, and it returns before
                                    // checkAccountHold.
                                    if (added) {
                                        prepareDowngrade()
                                        activity.startActivity<DowngradeActivity>(
                                            "argFromInApp" to false,
                                            "item" to cancelledPurchase.skus.firstOrNull(),
                                            "PURCHASES_TO_REPLACE" to toJson(
                                                object : TypeToken<List<Purchase>>() {},
                                                listOf(cancelledPurchase)
                                            )
                                        )
                                        return@validateOnServer
                                    }
                                }
                                // Reached after a failed validation or an already recorded
                                // cancellation, so held and pending purchases are still processed.
                                checkAccountHold(
                                    iab, productDetails, purchases, subscriptions, accountHoldOrderIds,
                                    cancelledOrderIds, restoredPurchaseToken, userPrefs, activity
                                )
                            } else {
                                // With no usable activity or no signed-in user, the chain stops
                                // here and the billing connection is closed.
                                iab.endConnection()
                            }
                        }
                    } else {
                        checkAccountHold(
                            iab, productDetails, purchases, subscriptions, accountHoldOrderIds,
                            cancelledOrderIds, restoredPurchaseToken, userPrefs, activity
                        )
                    }
                }
            } catch (e: Throwable) {
                // A cancellation is rethrown so it propagates instead of being logged as a
                // failure.
                if (e is CancellationException)
                    throw e
                logThrowable(6, e)
            }
        }
    }

    /**
     * Decides in order: restore a purchase under account hold, else detect a known order that has
     * disappeared after the subscription expired, else validate every remaining purchase. If that
     * order-based cancellation finds no order or leads to no downgrade screen, the remaining
     * purchases are still validated.
     */
    private fun checkAccountHold(
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        subscriptions: List<Purchase>,
        accountHoldOrderIds: Set<String>,
        cancelledOrderIds: Set<String>,
        restoredPurchaseToken: String?,
        userPrefs: SharedPreferences,
        activity: Activity
    ) {
        try {
            // Every order key the app has seen in any role. A key missing from the store's
            // purchases later signals a cancellation.
            val knownOrderIds = userPrefs.stringSet("prefsKeyOrderIds") + accountHoldOrderIds + cancelledOrderIds +
                userPrefs.stringSet("prefsKeyForeignOrderIds") + defaultPrefs(null).stringSet("prefsKeyInvalidOrderIds")
            // Matches either the token passed on from showInAppMessages or an order recorded as on
            // hold, and the purchase must also pass PurchaseChecks.hasState(1, …).
            val restoredPurchase = purchases.firstOrNull { purchase ->
                (purchase.purchaseToken == restoredPurchaseToken || accountHoldOrderIds.contains(purchase.orderId)) &&
                    PurchaseChecks.hasState(1, purchase)
            }
            val subscriptionExpiration = userPrefs.longValue("prefsKeySubscriptionExpiration")

            // handled is true when the restore path or the downgrade screen took over, which skips
            // the per-purchase processing below.
            val handled = if (restoredPurchase != null) {
                val details = productDetails.firstOrNull { skuDetails ->
                    restoredPurchase.skus.any { sku -> sku == skuDetails.sku }
                }
                // The billing connection is closed as soon as the restore response arrives, since
                // nothing else in this path uses it.
                restoredPurchase.validateOnServer(activity, details, true) { response ->
                    iab.endConnection()
                    val status = response.status
                    if (status < 300) {
                        // The lambda tells updateUserIfNeeded whether the matching access level is
                        // still missing: business or team access for business skus, otherwise the
                        // pro or premium refresh checks.
                        updateUserIfNeeded(activity, {
                            if (restoredPurchase.skus.any { sku -> sku.contains(".business.") })
                                !hasBusinessAccess() && !hasTeamAccess()
                            else if (restoredPurchase.skus.any { sku -> sku.contains(".pro.") })
                                needsProRefresh()
                            else
                                needsPremiumRefresh()
                        }, null) {
                            Analytics.sendEvent("Account hold restored", true, true)
                        }
                    } else if (status == 400) {
                        defaultPrefs(null).putStringSet(
                            "prefsKeyInvalidOrderIds",
                            defaultPrefs(null).stringSet("prefsKeyInvalidOrderIds") + orderKey(restoredPurchase)
                        )
                    }
                }
                // True regardless of the server result, so no other purchase is processed in the
                // same session as a restore attempt.
                true
            } else if (0L < subscriptionExpiration && subscriptionExpiration < System.currentTimeMillis()) {
                // An order we know of that the store no longer reports was cancelled
                val cancelledOrderId = knownOrderIds.firstOrNull { orderId ->
                    purchases.none { purchase -> purchase.orderId == orderId }
                }
                // Example: if known keys are {A, B} and the store reports only A, the expiration
                // time is past and B is treated as cancelled.
                if (cancelledOrderId != null) {
                    iab.endConnection()
                    // The product stored for the order decides whether the event is reported as
                    // Business or Premium.
                    val isBusiness = defaultPrefs(null).stringValue("prefsKeyProductFor_$cancelledOrderId").contains(".business.")
                    Analytics.trackEvent(
                        (if (isBusiness) "Business" else "Premium") + " cancelled on Play Store",
                        mapOf("possible_account_hold" to "y")
                    )
                    userPrefs.putStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds + cancelledOrderId)
                    userPrefs.putStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds - cancelledOrderId)
                    // The downgrade screen is skipped when the cancellation was already made
                    // inside the app; then handled stays false and purchase processing continues.
                    if (!userPrefs.booleanValue("prefsKeyCancelledInApp")) {
                        activity.startActivity<DowngradeActivity>("argFromInApp" to false)
                        true
                    } else false
                } else false
            } else false

            if (!handled) {
                // Keeps purchases that pass PurchaseChecks.hasState(1, …), except subscriptions
                // that are already acknowledged, which need no further action.
                val toProcess = purchases.asSequence().filter { purchase ->
                    PurchaseChecks.hasState(1, purchase) && (purchase !in subscriptions || !purchase.isAcknowledged)
                }
                // One extra count is taken and released by the done() call just below, so an empty
                // list closes the connection at once. With two purchases, waiting starts at 3,
                // drops to 2, and the second completed callback reaches 0.
                var waiting = toProcess.count() + 1

                // Ends the billing connection once every pending purchase has been handled
                fun done() {
                    synchronized(waiting) {
                        if (--waiting == 0)
                            iab.endConnection()
                    }
                }

                // Releases the extra count only after waiting is set, so no callback can reach
                // zero early.
                done()

                for (purchase in toProcess) {
                    val isSubscription = purchase in subscriptions || purchase.skus.none { sku ->
                        sku.contains(".lifetime.") || sku.startsWith("credits.1.1".substringBefore('.'))
                    }
                    // The balance before validation, compared with the balance fetched afterwards
                    // to confirm a credit pack was applied; subscriptions do not need it.
                    val originalCredit = if (isSubscription) 0 else creditBalance()
                    // Unlike checkInventory, details are matched on the raw sku without the
                    // variant.
                    val details = productDetails.firstOrNull { skuDetails ->
                        purchase.skus.any { sku -> sku == skuDetails.sku }
                    }

                    purchase.validateOnServer(activity, details, isSubscription) { response ->
                        val status = response.status
                        if (status < 300) {
                            log("IAB purchase of ${purchase.skus.joinToString()} validation successful from session start")
                        }
                        // Successful subscriptions and lifetime purchases refresh the user first.
                        // Subscriptions are then acknowledged and lifetime purchases consumed, and
                        // each completion releases one count.
                        if ((isSubscription || purchase.skus.any { sku -> sku.contains(".lifetime.") }) && status < 300) {
                            updateUserIfNeeded(activity, {
                                if (purchase.skus.any { sku -> sku.contains(".business.") })
                                    !hasBusinessAccess() && !hasTeamAccess()
                                else if (purchase.skus.any { sku -> sku.contains(".pro.") })
                                    needsProRefresh()
                                else
                                    needsPremiumRefresh()
                            }, null) {
                                if (isSubscription)
                                    iab.acknowledgePurchase(purchase) { done() }
                                else
                                    iab.consumePurchase(purchase) { _, _ -> done() }
                            }
                        } else if (status < 300) {
                            // Other successful purchases are credit packs. Example: a balance of
                            // 10 before and 15 after gets consumed and shows the reward screen; 10
                            // after leaves it unconsumed.
                            fetchCredit(activity) { credit ->
                                if (credit != null && credit > originalCredit) {
                                    iab.consumePurchase(purchase) { _, _ -> done() }
                                    activity.startActivity<CreditRewardActivity>()
                                } else {
                                    // A null balance means it could not be read, so the purchase
                                    // is left as is without logging.
                                    if (credit != null) {
                                        logException(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $credit"))
                                    }
                                    done()
                                }
                            }
                        } else if (status == 400) {
                            // Invalid orders are recorded in default preferences so later checks
                            // count them as known.
                            defaultPrefs(null).putStringSet(
                                "prefsKeyInvalidOrderIds",
                                defaultPrefs(null).stringSet("prefsKeyInvalidOrderIds") + orderKey(purchase)
                            )
                            done()
                        } else if (!isSubscription && status == 409) {
                            // A 409 on a one-time product is still consumed so it does not stay
                            // pending in the store.
                            iab.consumePurchase(purchase) { _, _ -> done() }
                        } else {
                            done()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logThrowable(6, e)
        }
    }

    /**
     * Handles bus events for the given activity. A backgrounding stop event for this same activity
     * shows the limited offer only while the repeat counter in preferences is 0, and skips the
     * other checks.
     */
    override fun onEvent(event: BusEvent, activity: Activity) {
        if (event is SessionStopEvent && event.applicationBackgrounded && event.activityHashCode == activity.hashCode() &&
            activity !is EditorActivity && userPrefs().getInt("prefsKeyLimitedOfferRepeat", 0) == 0
        ) {
            activity.showLimitedOffer()
            return
        }

        // A LimitedOffer event is shown only while at least one activity is alive.
        if (event is LimitedOffer && activityCount > 0) {
            showLimitedOffer(activity, event, permitted = true)
        } else if (event is ServerStatus) {
            val toolbarActivity = activity.getToolbarActivity()
            // Server status messages need a running toolbar activity; otherwise the event is
            // dropped and may be shown on a later event.
            if (toolbarActivity != null && toolbarActivity.isRunning) {
                val prefs = userPrefs()
                val statusId = event.id
                // Each status id is announced at most once per user, tracked by a per-id boolean
                // in preferences.
                if (!prefs.booleanValue("prefsKeyShownServerStatusMessageFor_$statusId")) {
                    val title = string(R.string.attention)
                    val message = event.message
                        ?: (string(R.string.our_servers_are_experiencing_difficulties_at_the_moment) + '\n' +
                            formattedString(
                                R.string.please_try_again_later_or_contact_support_at_s,
                                string(R.string.support_at_app_com)
                            ))
                    if (activity.alertCompat(message, title) {
                            d(android.R.string.ok) {}
                            // Only for status code 503 can the dialog lead to the feedback form,
                            // which attaches the downtime reason.
                            if (event.statusCode == 503) {
                                e(formattedString(R.string.contact_s, AppInfo.contactName())) {
                                    activity.showFeedbackFormAppendingData { joData ->
                                        joData.put("reason", "server_downtime")
                                        joData.put("server_status_check_reason", event.reason)
                                    }
                                }
                            }
                        }?.showWithKeys(neutralKey = feedback.button.contact.key) != null
                    ) {
                        // The flag is written only when showWithKeys returned a dialog, so a
                        // message that failed to appear is tried again.
                        userPrefs().putBoolean("prefsKeyShownServerStatusMessageFor_$statusId", true)
                    }
                }
            }
        }
    }

    /**
     * Runs when the first activity of a session appears. Its steps are independent, except that
     * the account-hold prompt and the billing check exclude each other.
     */
    override fun onSessionStart(firstActivity: Activity, firstApplicationScreen: Boolean, appSessionResumed: Boolean) {
        FirestarterK.closeIdleConnections()
        Session.start(firstActivity.applicationContext)
        // app_open is logged only for the first application screen, and a failure is logged rather
        // than thrown.
        if (firstApplicationScreen && !Analytics.isDisabled()) try {
            Analytics.firebaseAnalytics?.logEvent("app_open", null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(Exception("Could not log app open", e))
        }

        val isLandingActivity = firstActivity is LandingActivity
        // Refreshes unless the first screen is the landing activity for a user already signed in
        // or a guest. It runs in the application scope, so it continues after this activity
        // finishes.
        if (!isLandingActivity || !isSignedIn() && !isGuest()) {
            applicationScope.launch(dispatchers.default) { repository.api.refresh("session resume") }
        }

        // Everything below needs a signed-in or guest user.
        if (!isSignedIn() && !isGuest())
            return

        val productId = if (isSignedIn()) userPrefs().getString("prefsKeyPendingAccountHoldProduct", null) else null
        // The check runs for signed-in users, but company users only qualify with active
        // subscriptions that include a business product. It never runs while the first screen is a
        // downgrade, landing, Iab or clipboard-host activity.
        val checkingAccountHold = isSignedIn() &&
            (!isCompanyUser() || activeSubscriptions().isNotEmpty() && getPurchasedProducts.any { it.contains(".business.") }) &&
            !(firstActivity is DowngradeActivity || isLandingActivity || firstActivity is Iab || firstActivity is ClipboardUrlHost)

        // A pending account-hold product takes precedence over the billing check. Its key is
        // removed only if the dialog was returned.
        if (productId != null) {
            if (firstActivity.showAccountHoldDialog(productId) != null)
                userPrefs().removeKey("prefsKeyPendingAccountHoldProduct")
        } else if (checkingAccountHold) {
            firstActivity.askIfApplicable {
                log("IAB checking subscription payments from activity " + firstActivity.javaClass.simpleName)
                val iab = BillingHelper()
                // A weak reference lets the activity be released while billing calls are in
                // flight. Each callback reads it again and closes the connection when it is gone.
                val firstActivityRef = WeakReference(firstActivity)
                iab.startConnection(firstActivity, null) { result ->
                    if (!PurchaseChecks.isOk(result)) {
                        iab.endConnection()
                        firstActivityRef.get().showPlayStoreError()
                    } else {
                        val activity = firstActivityRef.get()
                        if (activity != null) {
                            // In-app messages may pass back a purchase token, which
                            // checkAccountHold treats as a restored purchase.
                            iab.showInAppMessages(activity) { restoredPurchaseToken ->
                                iab.queryInventory(subsSkus = SkuLists.getSkus()) { error, productDetails, purchases ->
                                    if (error != null) {
                                        firstActivityRef.get().showPlayStoreError()
                                        iab.endConnection()
                                    } else if (isSignedIn()) {
                                        firstActivityRef.get()?.let {
                                            checkInventory(it, iab, productDetails, purchases, restoredPurchaseToken)
                                        }
                                    } else {
                                        iab.endConnection()
                                    }
                                }
                            }
                        } else {
                            iab.endConnection()
                        }
                    }
                }
            }
        }

        if (isCompanyUser()) {
            val appContext = firstActivity.applicationContext // Don't use firstActivity in the lambda without appContext
            applicationScope.launchCatching {
                // Access is read before the company fetch so that losing business or team access
                // because of the fetch can be detected.
                val hadBusinessAccess = hasBusinessAccess() || hasTeamAccess()
                repository.fetchCompany()

                // The popup appears only when access existed before the fetch and is gone
                // afterwards.
                if (hadBusinessAccess && !hasBusinessAccess() && !hasTeamAccess())
                    appContext.verificationPopup(false)
            }
        }

        // Captured once, so the coroutine and later steps see the sign-in state from session
        // start.
        val userWasLoggedIn = isSignedIn()

        // Push and first-login checks run only for a new session, not a resumed one, off the main
        // thread within the activity's scope.
        if (!appSessionResumed) {
            firstActivity.activityScope().launch(ioDispatcher) {
                if (isFirstLogin())
                    firstActivity.tryToTrigger()

                if (userWasLoggedIn && !isCompanyUser() && !isPendingDowngrade()) {
                    checkPendingPushes(firstActivity, null)
                    Dorderio.repository.getNumberOfPendingPushes()
                }
            }
        }

        if (userWasLoggedIn) {
            // Push registration is requested at each session start and cancelled again in
            // onSessionStop.
            Event("cmdRegisterPushSubscription").send(0L)
        }

        LimitedOffer.showNextOffer()

        // The offer is not shown over the landing, editor or clipboard-host screens.
        if (!isLandingActivity && firstActivity !is EditorActivity && firstActivity !is ClipboardUrlHost)
            firstActivity.showLimitedOffer()

        if (!appSessionResumed && userWasLoggedIn) {
            // Schedule ids are loaded only while none are cached and the user is a scheduler. They
            // are sorted ascending before caching, and the time is recorded for the schedule
            // screen.
            if (Cache.pendingScheduleIds == null && isAScheduler())
                firstActivity.getAll(false) { ids ->
                    if (ids != null) {
                        val sorted = ids.toMutableList()
                        sorted.sortBy { it }
                        Cache.pendingScheduleIds = sorted
                        Config.preferenceTracker?.recordTime(System.currentTimeMillis(), ScreenTracking.nameOf(Screen.SCHEDULE))
                    }
                }
        }
    }

    /**
     * Runs when the session ends. The posted SessionStopEvent carries the last activity's hash,
     * which onEvent compares against the activity receiving it.
     */
    override fun onSessionStop(context: Context, lastActivityHashCode: Int, applicationBackgrounded: Boolean) {
        Session.stop(context, true)

        Event("cmdCancelPushRegistration").send(0L)

        EventBus.getDefault().post(SessionStopEvent(lastActivityHashCode, applicationBackgrounded))
    }

    /**
     * On every screen change, a pending account-hold product is shown first. Otherwise, launch
     * data from the server can trigger the limited offer.
     */
    override fun onScreenChanged(activity: Activity?, name: String) {
        val productId = if (isSignedIn()) userPrefs().getString("prefsKeyPendingAccountHoldProduct", null) else null
        if (productId != null) {
            if (activity != null && activity.showAccountHoldDialog(productId) != null) {
                userPrefs().removeKey("prefsKeyPendingAccountHoldProduct")
            }
        } else {
            Dorderio.launchData?.optJSONObject("pricing")?.optJSONArray("limited_offer_triggers_android")?.run {
                // A trigger matches the plain screen name or "ClassName#name" when the name
                // differs from the class name. For class com.x.Main and screen "settings", both
                // "settings" and "com.x.Main#settings" are checked.
                if (containsString(name) || activity != null && name != activity::class.java.name &&
                    containsString("${activity::class.java.name}#$name")
                ) {
                    activity.showLimitedOffer()
                }
            }
        }
    }
}
