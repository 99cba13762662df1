package com.dorderio.app.utilities

import com.dorderio.core.base.getFlag

/*
 * Checks of the upgrade offers, the PDF tools and the notifications screen under the names those
 * screens use. Each reads the stored offer, config or device state; none grants anything.
 */

/**
 * A limited offer may be tried instead of the upgrade or credit packs screen: the offers are made
 * outside company workspaces only (as LimitedOffer's discount check), and not while one is being
 * offered or still opening.
 */
fun canShowLimitedOffer(): Boolean =
    !isInCompanyFlow &&
        !userPreferences.getFlag("prefsKeyOfferingDiscount") &&
        !userPreferences.getFlag("prefsKeyBlockShowingDiscount")

/**
 * The free PDF tools may be used without a plan: the config's "pdf.free_imports" setting, or PDF
 * access (see [canImportFreePdf]).
 */
fun isFreeTierAvailable(): Boolean = canImportFreePdf

/** The user turned this app's notifications off in the system (as last checked; see [notificationsEnabled]). */
fun isNotificationsDisabled(): Boolean = notificationsEnabled == false
