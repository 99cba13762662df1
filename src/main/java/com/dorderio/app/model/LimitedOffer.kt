/*
 * Decides whether and when a discounted upgrade or credit-pack offer may be shown, and launches
 * the matching offer screen. Offers come from stored preferences: either a list of repeat
 * intervals indexed by how often an offer has been shown, or a single retention offer parsed from
 * JSON. showNextOffer waits intervalMs, sets prefsKeyOfferDiscount and posts the offer on
 * EventBus; show then allows a "Timed offer" flow only once that flag is set. show,
 * isOfferEligible and isAvailableFor read the same preference flags, and
 * prefsKeyBlockShowingDiscount stops further show calls for five seconds after each launch.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.SignIn
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.utilities.BillingProvider
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.activityStops
import com.dorderio.core.base.getFlag
import com.dorderio.core.base.getLongValue
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.setFlag
import com.dorderio.core.util.ConfigChangedEvent
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toTypedJson
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import org.rm3l.maoni.ui.MaoniActivity

/**
 * types is a plain string matched with contains, so substrings count: a value containing
 * "upgradeScrollable" also passes every "upgrade" check. intervalMs is both the delay before a
 * repeat offer fires and the wait required after a skipped offer.
 */
data class LimitedOffer(
    @KeepName
    val types: String,
    @KeepName
    val period: String,
    @KeepName
    val intervalMs: Long
) : ConfigChangedEvent {
    companion object {
        /**
         * False when the offering flag is set, the company flow is active, or launch data has a
         * pricing.discount_offer array lacking the current key (the flavour for micro-app
         * flavours, otherwise "dorderioPres"). A missing launch data, pricing object or array
         * leaves the chain at null, which compares unequal to false and so allows the discount.
         */
        private val isDiscountAllowed: Boolean
            get() = !userPreferences.getFlag("prefsKeyOfferingDiscount") &&
                !isInCompanyFlow &&
                (Dorderio.launchData?.optJSONObject("pricing")?.optJSONArray("discount_offer")?.jsonArrayContains(if (hasMicroAppFlavor) flavour else "dorderioPres") != false)

        /**
         * Picks the stored interval entry for the current show count; returns null when the list
         * is empty or the chosen index runs past its end.
         */
        fun loadRepeatOffer(): LimitedOffer? {
            val offerShownCount = userPreferences.getInt("prefsKeyLimitedOfferRepeat", 0)
            val repeatIntervals: List<LimitedOffer> =
                getPrefs(null).getObject("limitedOfferRepeatIntervals", object : TypeToken<List<LimitedOffer>>() {})

            return if(repeatIntervals.isNotEmpty()) {
                // Once the count reaches the last index and the first interval is zero or
                // negative, the index sticks at the second-to-last entry: with 3 entries and count
                // 5, index 1 is used. With a positive first interval, count 5 gives getOrNull(5),
                // which is null. A one-entry list in the sticky case asks for index -1 and also
                // gets null.
                repeatIntervals.getOrNull(if (offerShownCount >= repeatIntervals.lastIndex && repeatIntervals.first().intervalMs <= 0)
                    repeatIntervals.lastIndex - 1
                else
                    offerShownCount)
            } else null
        }

        /**
         * A missing value or "{}" gives null, and any failure other than cancellation is logged at
         * level 6 and also gives null.
         */
        fun loadRetentionOffer() = getPrefs(null).run {
            try {
                val string = getString("limitedRetentionOffer", null)
                if (string != null && string != "{}")
                    fromJsonOrNull(string, object : TypeToken<LimitedOffer>() {}, "")
                else null
            } catch (t: Throwable) {
                // Cancellation is rethrown rather than turned into a null result.
                if (t is CancellationException)
                    throw t

                Logger2.log(6, t)

                null
            }
        }?.also {
            // Marks the parsed offer as a retention offer, which lets it bypass the Pro Plus check
            // in isAvailableFor and isOfferEligible.
            it.setRetentionOffer()
        }

        /** Schedules the next limited offer once an upgrade screen closes without a purchase ([showNextOffer]). */
        fun refresh() = showNextOffer()

        fun showNextOffer() {
            val offer = loadRepeatOffer()

            if (offer != null && offer.isAvailableFor(null)) {
                // The userId is captured so the delayed callback can tell whether the account
                // changed while waiting.
                val stateId = userId

                runDelayed(offer.intervalMs) {
                    // Only show if the same user is still signed in and the offer still applies
                    if (stateId == userId &&
                        offer.isAvailableFor(null)
                    ) {
                        // This flag unlocks "Timed offer" flows in show and isOfferEligible, and
                        // also makes isAvailableFor(null) false, so no further repeat offer is
                        // scheduled while it stays set.
                        userPreferences.setFlag("prefsKeyOfferDiscount", true)

                        // The event is posted only when activityStops is above zero; the flag is
                        // set either way.
                        if (activityStops > 0)
                            EventBus.getDefault().post(offer)
                    }
                }
            }
        }
    }

    /**
     * Declared in the class body, so it is left out of the data-class equals, hashCode, toString
     * and copy; a copy starts with false again.
     */
    @KeepName
    private var retentionOffer = false

    fun setRetentionOffer() {
        retentionOffer = true
    }

    /**
     * With a flow, requires types to contain it plus that screen's seen and not-skipped flags, and
     * any flow other than the three named ones gives false. With null, requires
     * prefsKeyOfferDiscount to be unset and either the upgrade or the credits conditions to hold.
     */
    fun isAvailableFor(flow: String?) = isNotLoggedIn &&
        isDiscountAllowed &&
        if (flow != null) {
            types.contains(flow) && when (flow) {
                "upgrade", "upgradeScrollable" -> {
                    userPreferences.getFlag("prefsKeySeenUpgradeScreen") &&
                        !userPreferences.getFlag("prefsKeySkippedUpgradeOffer") &&
                        (retentionOffer || !isProPlusActive)
                }
                "credits" -> {
                    userPreferences.getFlag("prefsKeySeenCreditPacksScreen") &&
                        !userPreferences.getFlag("prefsKeySkippedCreditsOffer")
                }
                else -> false
            }
        } else {
            !userPreferences.getFlag("prefsKeyOfferDiscount") &&
                (types.contains("upgrade") && userPreferences.getFlag("prefsKeySeenUpgradeScreen") &&
                    !userPreferences.getFlag("prefsKeySkippedUpgradeOffer") &&
                    (retentionOffer || !isProPlusActive)
                    ||
                    types.contains("credits") && userPreferences.getFlag("prefsKeySeenCreditPacksScreen") &&
                    !userPreferences.getFlag("prefsKeySkippedCreditsOffer"))
        }

    /**
     * Launches at most one offer screen, trying scrollable upgrade, plain upgrade and credits in
     * that order, and returns whether one was started. A non-null offer restricts the choice to
     * that branch.
     */
    fun show(context: Context?, flow: String, requestCode: Int, offer: String?, extraData: List<Purchase>?): Boolean {
        // Holding the companion lock keeps the block-flag check and set from interleaving with
        // another call or with the delayed removal.
        synchronized(Companion) {
            val userPrefs = userPreferences
            // A context qualifies only if its class name starts with com.dorderio and it is not a
            // BillingProvider, SignIn or MaoniActivity. An Iab context qualifies only before any
            // repeat offer was counted, and a "Timed offer" flow only after showNextOffer set
            // prefsKeyOfferDiscount.
            return if (
                context != null && context.javaClass.name.startsWith("com.dorderio") &&
                context !is BillingProvider &&
                (context !is Iab || userPrefs.getInt("prefsKeyLimitedOfferRepeat", 0) <= 0) &&
                context !is SignIn &&
                context !is MaoniActivity &&
                (activityStops != 0 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) &&
                isNotLoggedIn &&
                !userPrefs.getFlag("prefsKeyOfferingDiscount") &&
                (!flow.startsWith("Timed offer") || userPrefs.getFlag("prefsKeyOfferDiscount")) &&
                !userPrefs.getFlag("prefsKeyBlockShowingDiscount")
            ) {
                when {
                    (offer == null || offer == "upgradeScrollable") &&
                        (isDorderioFlavor || isBackgroundRemoverFlavor) &&
                        types.contains("upgradeScrollable") &&
                    isOfferEligible("upgradeScrollable", flow) -> {
                        if (!flow.startsWith("Timed offer")) // Ensure that the current timed offer won't show after the upgrade screen
                            userPrefs.setFlag("prefsKeyOfferDiscount", true)

                        // Blocks any further show call until the delayed task below removes the
                        // key five seconds later.
                        userPrefs.setFlag("prefsKeyBlockShowingDiscount", true)

                        val intent = Intent(context, ScrollableUpgradeOfferActivity::class.java)
                            .putExtra("argReason", "$flow upgradeScrollable $period")
                            .putExtra("OFFER", toJson(this))
                            .putExtra(
                                "PURCHASES_TO_REPLACE",
                                extraData?.let {
                                    // The purchases are written with this screen's own TypeToken,
                                    // so the list keeps its Purchase element type in the JSON
                                    // extra.
                                    toTypedJson(ScrollableUpgradePurchasesToken(), it)
                                }
                            )

                        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start
                        // an activity.
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } else {
                            if (context is SubscriptionIab) {
                                // Subscription screens hand the intent to their toolbar activity,
                                // which finishes them in its callback. When that yields null, they
                                // start the screen directly and finish, so the offer replaces them
                                // either way.
                                val started = context.getToolbarActivity()?.startScreen(intent) {
                                    context.finish()
                                }

                                if (started == null) {
                                    context.startActivity(intent)
                                    context.finish()
                                }
                            } else
                                context.startActivityForResult(intent, requestCode)
                        }

                        // Removal takes the same lock as show, because synchronized(LimitedOffer)
                        // and synchronized(Companion) name the same companion object.
                        runDelayed(5000) {
                            synchronized(LimitedOffer) { userPrefs.removeKey("prefsKeyBlockShowingDiscount") }
                        }

                        true
                    }
                    (offer == null || offer == "upgrade") &&
                    types.contains("upgrade") &&
                    isOfferEligible("upgrade", flow) -> {
                        if (!flow.startsWith("Timed offer")) // Ensure that the current timed offer won't show after the upgrade screen
                            userPrefs.setFlag("prefsKeyOfferDiscount", true)

                        userPrefs.setFlag("prefsKeyBlockShowingDiscount", true)

                        val intent = Intent(context, UpgradeOfferActivity::class.java)
                            .putExtra("argReason", "$flow upgrade $period")
                            .putExtra("OFFER", toJson(this))
                            .putExtra(
                                "PURCHASES_TO_REPLACE",
                                extraData?.let {
                                    toTypedJson(UpgradePurchasesToken(), it)
                                }
                            )

                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } else {
                            if (context is SubscriptionIab) {
                                val started = context.getToolbarActivity()?.startScreen(intent) {
                                    context.finish()
                                }

                                if (started == null) {
                                    context.startActivity(intent)
                                    context.finish()
                                }
                            } else
                                context.startActivityForResult(intent, requestCode)
                        }

                        runDelayed(5000) {
                            synchronized(LimitedOffer) { userPrefs.removeKey("prefsKeyBlockShowingDiscount") }
                        }

                        true
                    }
                    (offer == null || offer == "credits") &&
                        types.contains("credits") &&
                        isOfferEligible("credits", flow) &&
                        (offer == "credits" ||
                        flow.startsWith("Timed offer") ||
                        flow == "Pick premium template" ||
                        flow == "Import PDF" ||
                        flow.startsWith("Use paid")) -> {
                        if (!flow.startsWith("Timed offer")) // Ensure that the current timed offer won't show after the credits screen
                            userPreferences.setFlag("prefsKeyOfferDiscount", true)

                        userPrefs.setFlag("prefsKeyBlockShowingDiscount", true)

                        val intent = Intent(context, CreditOfferActivity::class.java)
                            .putExtra("argReason", "$flow credits")
                            .putExtra("OFFER", toJson(this))

                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } else {
                            // Credit screens follow the same hand-off as subscription screens,
                            // falling back to a direct start and finish.
                            if (context is CreditsIab) {
                                val started = context.getToolbarActivity()?.startScreen(intent) {
                                    context.finish()
                                }

                                if (started == null) {
                                    context.startActivity(intent)
                                    context.finish()
                                }
                            } else
                                context.startActivityForResult(intent, requestCode)
                        }

                        runDelayed(5000) {
                            synchronized(LimitedOffer) { userPrefs.removeKey("prefsKeyBlockShowingDiscount") }
                        }

                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    /**
     * Unlike isAvailableFor, this checks the time since the last skipped offer rather than seen
     * and skipped flags. A null flow skips the timed-offer requirement.
     */
    fun isOfferEligible(offer: String, flow: String?): Boolean =
        isNotLoggedIn &&
        (flow == null || !flow.startsWith("Timed offer") || userPreferences.getFlag("prefsKeyOfferDiscount")) &&
        isDiscountAllowed &&
        types.contains(offer) &&
        when (offer) {
            "upgrade", "upgradeScrollable" -> {
                // Eligible only after intervalMs has passed since the last skip. With the last
                // skip at 1,000,000 and an interval of 86,400,000, it becomes eligible once the
                // clock exceeds 87,400,000.
                System.currentTimeMillis() > userPreferences.getLongValue("prefsKeyLastSkippedLimitedOffer") + intervalMs &&
                    (retentionOffer || !isProPlusActive)
            }
            "credits" -> {
                // Credits additionally require isCreditsEnabled.
                isCreditsEnabled &&
                    System.currentTimeMillis() > userPreferences.getLongValue("prefsKeyLastSkippedLimitedOffer") + intervalMs
            }
            else -> false
        }
}
