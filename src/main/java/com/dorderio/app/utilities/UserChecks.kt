package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import org.json.JSONObject

/*
 * Who the user is and what their plan and role allow, under the names callers use. All read the
 * stored account state through the homes in Usage.kt; none grants anything by itself.
 */

/** A user who signed in with an account: a token and an id are stored at sign-in. */
fun isUserLoggedIn(): Boolean = userToken.isNotEmpty() && userId.isNotEmpty() && !isOfflineMode

fun isSignedIn(): Boolean = isUserLoggedIn()

fun isLoggedIn(): Boolean = isUserLoggedIn()

/** A guest runs the app in offline mode, without an account (set when continuing as guest). */
fun isGuest(): Boolean = isOfflineMode

fun isGuestUser(): Boolean = isOfflineMode

/** Pro: the premium or pro plus unlock, while no order is on account hold. */
fun isProUser(): Boolean = isPremium && !hasAccountHoldOrders

fun isProPlusUser(): Boolean = isProPlusActive

fun hasPremium(): Boolean = isProUser()

fun isFreeUser(): Boolean = !canUseAnyProFeature

/** Any paid access: a company workspace or a pro, PDF or video unlock. */
fun hasPaidAccess(): Boolean = canUseAnyProFeature

val hasPaidAccess: Boolean
    get() = canUseAnyProFeature

fun canUseProFeatures(): Boolean = canUseAnyProFeature

/** Members of a company workspace. */
fun isCompanyMember(): Boolean = isInCompanyFlow

fun isCompanyUser(): Boolean = isInCompanyFlow

/**
 * Full access (team screens, member options): in a company workspace its admins; in the personal
 * workspace the user (the team screen itself offers the plan a team needs, its upgrade row).
 */
fun hasFullAccess(): Boolean = !isInCompanyFlow || isAdmin

val hasFullAccess: Boolean
    get() = hasFullAccess()

/** A company member without admin rights. */
fun isRestrictedUser(): Boolean = isInCompanyFlow && !isAdmin

fun isLibraryFreeForGuest(): Boolean = canAccessLibraryForGuest

/** PDF tools are offered unless the active company's features leave out PDF import. */
fun isPdfAllowedForCompany(): Boolean = getCurrentCompany().hasPdfImport != false

/** Flavour checks in call form; the values are those of Usage.kt. */
fun isPdfApp(): Boolean = isPdfFlavor

/** This is the presentations app (the PRES micro app). */
fun isPresentationsApp(): Boolean = microApp == MicroApp.PRES

/*
 * Permissions. With one argument: the member permissions of the user in the active company
 * (stored with the user details, e.g. "assets_manage"). With a restrictions object: the
 * function switch of a restricted design, as isFunctionEnabled reads it.
 */

fun isFeatureEnabled(permission: String): Boolean =
    Cache.getMemberPermissions()?.optBoolean(permission) == true

fun isFeatureEnabled(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

fun hasPermission(permission: String): Boolean = isFeatureEnabled(permission)

fun hasPermission(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

fun hasFeature(permission: String): Boolean = isFeatureEnabled(permission)

fun isPermitted(permission: String): Boolean = isFeatureEnabled(permission)

fun isPermitted(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

fun isFunctionAllowed(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

fun isAllowed(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

fun isFeatureAllowed(function: String, restrictions: JSONObject?): Boolean = isFunctionEnabled(function, restrictions)

infix fun String.isAllowedIn(restrictions: JSONObject?): Boolean = isFunctionEnabled(this, restrictions)

/** Whether [restrictions] turn this function off; no function (null) is never restricted. */
fun String?.isRestrictedBy(restrictions: JSONObject?): Boolean = this != null && !isFunctionEnabled(this, restrictions)
