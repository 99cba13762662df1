package com.dorderio.app.activity

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.canAccessLibraryForGuest
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hasCompanyMembership
import com.dorderio.app.utilities.isFlagshipFlavor
import com.dorderio.app.utilities.isStandaloneFlavor
import com.dorderio.app.utilities.isTemplatesUser
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.putBoolean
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

/*
 * Checks of the full upgrade screen (UpgradeActivity). GUESSES where the code names no source: see each.
 */

/** The weekly plan can be offered in place of the monthly one (the account/store allow it: [SubscriptionIab.canReplaceMonthlyWithWeekly]). GUESS */
fun SubscriptionIab.isWeeklyPlanAvailable(): Boolean = canReplaceMonthlyWithWeekly()

/** This build is not the flagship app (a PDF/video app or a micro app). GUESS */
fun isAlternativeFlavor(): Boolean = !isFlagshipFlavor() || isStandaloneFlavor()

/** Key of the flagship's review count in the launch data's "thousand_reviewers_android". GUESS: the key names are not in the code. */
val reviewKeyDefault: String get() = "default"

/** Key of this build's own review count (an alternative flavor's store listing): its flavour name. GUESS */
val reviewKeyAlternative: String get() = flavour

/** The library comes free (the launch data's "free_library" of the guest mode, as [canAccessLibraryForGuest] reads it). GUESS */
fun hasFreeLibrary(): Boolean = canAccessLibraryForGuest

/** The templates app is offered as a bonus to a user who doesn't have the templates yet (as the scheduler bonus for [hasScheduler]). */
fun showsTemplateBonus(): Boolean = !isTemplatesUser()

/** The micro app this build is, null for the full apps. */
val currentMicroApp: MicroApp? get() = microApp

/** A micro app that stands alone: one without printable formats, so printing isn't offered with it. GUESS */
fun MicroApp.isStandalone(): Boolean = !hasPrintableFormats

/** The automation is new to the user: none finished yet ([onAutomationFinished] records the first). */
fun isNewAutomationFeature(): Boolean = !userPrefs().readBoolean(AUTOMATION_FINISHED)

/** The user has the account set up: a workspace membership (what the set-up after sign-in creates, see SignIn.openNextScreen). GUESS */
fun hasCompletedSetup(): Boolean = hasCompanyMembership()

/** The "what's new" of this release was already shown (or set aside by the onboarding: version 3 stored), so main skips it. */
fun shouldSkipWhatsNew(): Boolean = defaultPrefs(null).getInt("prefsKeyWhatsNewInReleaseVersionShown", -1) >= 3

/** Records that the user finished an automation (its form submitted): the feature is no longer new to them. */
fun onAutomationFinished() = userPrefs().putBoolean(AUTOMATION_FINISHED, true)

private const val AUTOMATION_FINISHED = "prefsKeyAutomationFinished"
