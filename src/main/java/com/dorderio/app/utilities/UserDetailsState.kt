package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import org.json.JSONObject

/*
 * What the user details fetch (network/FetchUserDetailsBody) reads and updates of the signed-in
 * user's stored state. Each reads or writes the stored account; none grants anything.
 */

/** The plan key of the "plans_expiration" object for the pro plus plan (GUESS: "pro" is read first). */
const val TYPE_PRO = "pro_plus"

/** The plan key of the "plans_expiration" object for the enterprise plan. */
const val TYPE_ENTERPRISE = "enterprise"

/** The plan key of the "plans_expiration" object for this build's micro app (its name, GUESS). */
val microAppPlanKey: String get() = microApp?.name?.lowercase() ?: flavour

/** The plan key of the "plans_expiration" object for this build's flavor (its name, GUESS). */
val flavourPlanKey: String get() = flavour

/** The user has the premium features (premium or pro plus, see isPremium): the premium plan's expiry counts. */
val proFeatures: Boolean get() = isPremium

/** The user's roles include the enterprise role. */
val isEnterprise: Boolean get() = "ROLE_ENTERPRISE" in prefs(null).getStringSet("prefsKeyRoles")

/** A purchase is waiting for its order to be confirmed (pending order ids are stored, as the upgrade screen keeps them). */
val isUnlockPending: Boolean get() = userPrefs.getStringSet("prefsKeyPendingOrderIds").isNotEmpty()

/** The account (user hash) the user details request was last made for. */
var accountForRequests: String? = null

/** The signed-in account: its user hash. */
fun currentAccount(): String = userHash

/**
 * The crash reports and analytics follow the user whose details were just saved (as at log in).
 * GUESS: the sync the plain user details fetch does after saving.
 */
fun syncUserState() {
    CrashReporter.setUser(userId)
    Analytics.setUserId(userId)
}

/** The roles of these user details are stored and their flags set (see updateUserRoles). */
fun JSONObject.updateUserFlags() = updateUserRoles(this)

/** The saved user details as the fetch hands them on (Cache.getDetails). */
fun detailsToMap(): Map<String, Collection<String>>? = Cache.getDetails()
