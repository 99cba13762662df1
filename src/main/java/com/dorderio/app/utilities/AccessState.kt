package com.dorderio.app.utilities

/*
 * Account and workspace state under the names the template, projects, upgrade and download screens
 * use. Each reads the stored account state (Usage.kt, WorkspaceValues.kt, Locales.kt); none grants
 * anything.
 */

/** The active company is a child workspace: it belongs to one or more parent companies. */
fun isInChildWorkspace(): Boolean = isInCompanyFlow && !getCurrentCompany().parentCompanies.isNullOrEmpty()

/** The user was on a trial whose subscription has since run out. */
val isTrialOver: Boolean
    get() = isTrialUser() && isSubscriptionExpired

/**
 * A personal-workspace user of the main app without a business role, to whom a business plan can
 * be offered (for instance when a company's file is refused to them).
 */
fun canUpgradeToBusiness(): Boolean = businessFeaturesEnabled() && !isInCompanyFlow && !hasBusinessRole

/** The user's stored country code, else the device locale's country. */
fun getUserCountry(): String = userCountry ?: deviceLocale.country
