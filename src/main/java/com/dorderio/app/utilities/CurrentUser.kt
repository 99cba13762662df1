package com.dorderio.app.utilities

import android.content.SharedPreferences

/*
 * The signed-in user's own preferences and account values under the names callers use; each
 * reads the one home in Usage.kt (userPrefs, userId, userHash, userToken, userName).
 */

/** The preferences of the user signed in now; they change with the user. */
fun getUserPreferences(): SharedPreferences = userPrefs

fun getUserPrefs(): SharedPreferences = userPrefs

fun currentUserPrefs(): SharedPreferences = userPrefs

@Suppress("ObjectPropertyName")
val USER_PREFS: SharedPreferences
    get() = userPrefs

/** Usage counters (conversions, games played ...) are kept per user. */
fun usagePrefs(): SharedPreferences = userPrefs

fun userPrefsEditor(): SharedPreferences.Editor = userPrefs.edit()

fun getUserHash(): String = userHash

fun currentUserHash(): String = userHash

fun getUserId(): String = userId

val currentUserId: String
    get() = userId

fun currentUserId(): String = userId

fun getUserToken(): String = userToken

fun getUserName(): String = userName
