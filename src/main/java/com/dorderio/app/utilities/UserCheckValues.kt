package com.dorderio.app.utilities

import android.content.SharedPreferences

/*
 * Property forms of checks and values whose call forms live in UserChecks.kt, CurrentUser.kt
 * and ActiveCompany.kt, for callers that read them as values. They live in a file of their own
 * because the property's getter has the JVM name of the function (isX(), getX()).
 */

val userPreferences: SharedPreferences
    get() = userPrefs

val activeCompanyIdLong: Long
    get() = activeCompanyId

val isUserLoggedIn: Boolean
    get() = isUserLoggedIn()

val isLoggedIn: Boolean
    get() = isUserLoggedIn()

val isGuestUser: Boolean
    get() = isOfflineMode

val isLibraryFreeForGuest: Boolean
    get() = canAccessLibraryForGuest

val isPdfAllowedForCompany: Boolean
    get() = isPdfAllowedForCompany()

val isPdfApp: Boolean
    get() = isPdfFlavor

val isPdf: Boolean
    get() = isPdfFlavor

val isVideo: Boolean
    get() = isVideoFlavor

val isPresentationsApp: Boolean
    get() = isPresentationsApp()

/** The app offers the PDF tools (convert, split, merge): the PDF apps' Convert tab, the presentations app's tools. */
val hasPdfTools: Boolean
    get() = isPdfFlavor || isPresentationsApp()
