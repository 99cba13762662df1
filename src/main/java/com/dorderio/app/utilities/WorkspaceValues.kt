package com.dorderio.app.utilities

import com.dorderio.core.base.getLong

/*
 * Property forms of workspace and plan checks (see WorkspaceChecks.kt), for callers that read
 * them as values.
 */

val isBusinessAccount: Boolean
    get() = hasBusinessRole

val isPersonalWorkspace: Boolean
    get() = !isInCompanyFlow

val isTeamMember: Boolean
    get() = isInCompanyFlow

val canEditPdf: Boolean
    get() = canAccessPdf

/**
 * A subscription the user had has run out: an expiry is stored, and neither it nor any plan's own
 * expiry lies in the future.
 */
val isSubscriptionExpired: Boolean
    get() = userPrefs.getLong("prefsKeySubscriptionExpiration") > 0L && !hasActiveSubscription
