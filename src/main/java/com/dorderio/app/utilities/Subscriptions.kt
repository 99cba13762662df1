package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.log
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The plans of the user whose subscription has not run out yet, from the per-plan expiry dates
 * stored with the user details (as hasActiveSubscription reads them); empty when none is stored.
 */
fun activeSubscriptions(): List<String> {
    val json = userPrefs.getString("prefsKeySubscriptionsExpirationJson").ifEmpty { return emptyList() }

    return try {
        val joPlansExpiration = JSONObject(json)
        joPlansExpiration.keys().asSequence().filter { plan ->
            val expiration = DateSerialization.DATE_FORMAT.parse(joPlansExpiration.getString(plan))
            (expiration?.time ?: 0L) > System.currentTimeMillis()
        }.toList()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        log(6, e)
        emptyList()
    }
}

/** The credit the user had when it was last fetched from the server (see fetchCredit); 0 before that. */
fun creditBalance(): Int = com.dorderio.core.base.prefs(null).getInt("prefsKeyCredit", 0)

/** After a pro purchase: the pro unlock has not reached this device yet, so the roles need a refresh. */
fun needsProRefresh(): Boolean = !isProPlus

/** After a premium purchase: the premium unlock has not reached this device yet. */
fun needsPremiumRefresh(): Boolean = !isPremium

/**
 * Refreshes the user's roles first when [needsUpdate] says the local state lags behind a
 * purchase, then runs [andDo]; a failed refresh is passed to [onError] and [andDo] still runs, as
 * the purchase itself was already confirmed by the server.
 */
fun updateUserIfNeeded(
    context: android.content.Context?,
    needsUpdate: () -> Boolean,
    onError: ((Throwable, Any?) -> Unit)?,
    andDo: () -> Unit
) {
    if (!needsUpdate()) {
        andDo()
        return
    }

    updateUserRoles(
        context,
        onSuccess = { _, _, _ -> andDo() },
        onError = { t, data ->
            onError?.invoke(t, data)
            andDo()
        }
    )
}

/** The user's plan as the server keys it in the per-plan expiry dates ("pro", "premium" ...); null without a running plan. */
class UserPlan(val planId: String?)

/** The plan of the user that has not run out yet (the first of [activeSubscriptions]). */
fun userPlan(): UserPlan = UserPlan(activeSubscriptions().firstOrNull())
