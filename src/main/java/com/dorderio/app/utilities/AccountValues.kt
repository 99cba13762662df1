package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.model.Company
import com.dorderio.app.model.UnitFilter

/*
 * Account and plan values of Usage.kt under the names callers use.
 */

/** The signed-in user's preferences (video projects, original paths ...). */
val prefs: SharedPreferences
    get() = userPrefs

val token: String
    get() = userToken

val hash: String
    get() = userHash

fun getUserIdInCompany(): Long = userIdInCompany

fun getDefaultCompany(): Company = defaultCompany

fun getSharedWorkspaceId(): Long? = sharedWorkspaceId

val memberWorkspaceIds: List<Long>
    get() = memberOfWorkspaces

fun getFirebaseToken(): String? = firebaseToken

/** The push (OneSignal) id of this device, null before it registered. */
fun getOneSignalUserId(): String? = oneSignalUserId

fun oneSignalId(): String? = oneSignalUserId

val playerId: String?
    get() = oneSignalUserId

@Suppress("UNUSED_PARAMETER")
fun getUserAgent(context: Context?): String = userAgent

/** Free trial days of the plans; with fallbackCase the fallback offer's days. */
fun getAnnualFreeTrialDays(fallbackCase: Boolean): Int = globalAnnualFreeTrialDays(fallbackCase)

fun annualFreeTrailDays(fallbackCase: Boolean): Int = globalAnnualFreeTrialDays(fallbackCase)

fun monthlyFreeTrailDays(fallbackCase: Boolean): Int = globalMonthlyFreeTrialDays(fallbackCase)

fun weeklyFreeTrailDays(fallbackCase: Boolean): Int = globalWeeklyFreeTrialDays(fallbackCase)

/** The paper unit filter chosen by the user (or the default one). */
val paperUnitFilter: UnitFilter
    get() = getPaperUnitFilter
