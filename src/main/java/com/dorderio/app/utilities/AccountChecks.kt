package com.dorderio.app.utilities

/*
 * Account checks under the names the create and sign-in screens use, read from the stored account
 * state through Usage.kt. None grants anything.
 */

/** Working in an enterprise workspace: the active company has an account manager. */
val isEnterpriseUser: Boolean
    get() = getActiveCompany()?.hasAccountManager == true

/**
 * The upgrade screen on a cold start: shown again only once the configured interval since it was
 * last seen has passed (see [shouldShowUpgradeScreen]).
 */
fun shouldShowUpgradeOnColdStart(): Boolean = shouldShowUpgradeScreen
