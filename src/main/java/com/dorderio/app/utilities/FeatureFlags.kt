package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.core.base.getObject
import com.google.gson.reflect.TypeToken

/*
 * Flags of the user's and the app's state that screens of other parts ask for. Each reads the state
 * it names (launch data, user details, company flow); none of them grants a paid feature.
 */

/**
 * The app's own ads are off: inside a company's workspace (company members get no ads list, see
 * [fetchAds]).
 */
fun adsDisabled(): Boolean = isCompanyMember()

/**
 * The user is one the templates pitch is for: this app offers free templates (launch data
 * "templates"."free_templates" names it, see [hasFreeTemplates]).
 */
fun isTemplatesUser(): Boolean = hasFreeTemplates

/**
 * The signed-in user prints through a print partner: the user details' "flavours" (stored as
 * prefsKeyFlavors, see [partnerFlavor]) hold "print".
 */
fun isPrintPartner(): Boolean =
    !isNotLoggedIn && userPrefs.getObject("prefsKeyFlavors", object : TypeToken<Set<String>>() {}).contains("print")

/** Template previews are restricted for every user (launch data "templates"."restrict_all_previews"). */
fun restrictsAllPreviews(): Boolean =
    Dorderio.launchData?.optJSONObject("templates")?.optBoolean("restrict_all_previews", false) == true

/** The notifications screen can be shown: its list comes from the server, so not in offline mode. */
fun canOpenNotifications(): Boolean = !isOfflineMode

/** The user works in a workspace shared with them by its owner (a shared workspace id is stored, see [sharedWorkspaceId]). */
val isTeamShared: Boolean
    get() = sharedWorkspaceId != null

/**
 * The company's "O" flag gating the create tools (custom format, animation, background removal
 * banners). What the flag holds is not in the code: GUESS - outside a company workspace it is on;
 * inside one it follows whether the company shows the app's own library ([isRestrictedLibrary]
 * off), as a company restricted to its own content gets none of the app's extra tools.
 */
fun isCompanyFlagO(): Boolean = !isRestrictedLibrary

@get:JvmName("companyFlagO")
val isCompanyFlagO: Boolean get() = isCompanyFlagO()

/**
 * The scheduler is unlocked: the social posts micro app's pro unlock is stored for this user
 * (GUESS: the SOMP app is the one that schedules posts; the stored state is read, nothing granted).
 */
fun isSchedulerUnlocked(): Boolean = com.dorderio.core.base.prefs(null).getBoolean("prefsKeyProUnlockedForApp_SOMP", false)

/**
 * The user may schedule a post (scheduler unlocked or a pro user, as the network picker checks);
 * otherwise the upgrade screen opens (reason "Schedule", GUESS) and false is returned.
 */
fun androidx.fragment.app.Fragment.checkCanSchedule(): Boolean {
    if (isSchedulerUnlocked() || isProUser()) return true
    showUpgrade("Schedule")
    return false
}

/**
 * The app runs under a company's own branding: the user works in a company workspace (GUESS: the
 * friend profile leaves out the community details there).
 */
val isBrandedApp: Boolean get() = isInCompanyFlow

/**
 * The notifications screen may still be opened when [canOpenNotifications] says no (offline mode):
 * a signed-in account is stored, so the list loads once the app is back online (GUESS).
 */
fun canOpenNotificationsFallback(): Boolean = userToken.isNotEmpty()

/**
 * The user came to the app through a partner: the user details name partner flavours for the
 * account (prefsKeyFlavors, see [partnerFlavor]). GUESS: any stored flavour counts.
 */
fun isPartnerUser(): Boolean =
    !isNotLoggedIn && userPrefs.getObject("prefsKeyFlavors", object : TypeToken<Set<String>>() {}).isNotEmpty()

/**
 * The account setup screens are part of this app: the main app (the micro apps send the user over
 * to it, see Incentive.showUpsell). GUESS.
 */
fun canSetUpAccountInApp(): Boolean = isDorderioFlavor && !hasMicroAppFlavor

/** The account setup incentives are not offered: inside a company workspace (the company sets the account up). GUESS. */
fun isAccountSetupHidden(): Boolean = isInCompanyFlow

/** Buying credits is not offered: credits are turned off for the app (config "prefsKeyEnableCredits"). */
fun isCreditPurchaseHidden(): Boolean = !isCreditsEnabled

/** A credits product is among the user's stored purchases (prefsKeyPurchasedProducts). GUESS. */
fun hasCreditsPlan(): Boolean = getPurchasedProducts.any { it.contains("credits") }
