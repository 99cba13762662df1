package com.dorderio.app.activity

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.isPdfAllowedForCompany
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isSchedulerUnlocked

/*
 * Account and feature checks the upgrade screens read, on the utilities' existing checks.
 */

/** The user has a pro plan (see isProUser: nothing here unlocks one). */
fun isPro(): Boolean = isProUser()

/** The app may be used without an account (guest mode). */
fun hasGuestAccess(): Boolean = isGuestUser()

/** The workspace offers PDF import (its PDF import service may have run). */
fun hasPdfImport(): Boolean = isPdfAllowedForCompany()

/** The workspace offers PDF conversion. GUESS: the same PDF feature switch as [hasPdfImport]. */
fun hasPdfConversion(): Boolean = isPdfAllowedForCompany()

/** The user already has the scheduler, so the upgrade screen does not offer it as a bonus. */
fun hasScheduler(): Boolean = isSchedulerUnlocked()

/** Logs that an upgrade/offer screen was shown, under [screen]'s name. */
fun trackUpgradeScreen(screen: String) = Analytics.trackScreen(screen, true, true)
