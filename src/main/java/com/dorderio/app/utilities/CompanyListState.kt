package com.dorderio.app.utilities

import com.dorderio.app.model.Company
import org.json.JSONArray

/*
 * The companies (workspaces) list as the repository reads it, and the account facts that go with
 * it, read from the stored account state.
 */

/**
 * The companies of a companies answer (see [processCompanies]): the user's own list is kept as
 * the cached companies, a shared-workspace list stores the workspace ids instead. No answer or
 * none left gives an empty list.
 */
fun JSONArray?.toCompanies(sharedWorkspace: Boolean): List<Company> =
    processCompanies(this, sharedWorkspace).orEmpty()

/** The active workspace is the shared workspace the user created. */
val isWorkspaceOwner: Boolean
    get() = sharedWorkspaceId?.takeIf { it != 0L } == activeCompanyIdLong

/** The affiliate (credits) program applies: credits are on and the user is not in a company. */
val isAffiliateEnabled: Boolean
    get() = !isInCompanyFlow && isCreditsEnabled

