package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.activity.AccountSetupActivity
import org.jetbrains.anko.intentFor

/*
 * The team screen's workspace offers: creating a business workspace and its invite limit.
 */

/**
 * A business workspace can be created from the team screen: outside a company workspace, where
 * the launch data offers company customization (as the not-part-of-company dialog offers it).
 */
val canCreateBusiness: Boolean get() = !isInCompanyFlow && isCompanyCustomizationEnabled

/** The workspace takes any number of members: it has an account manager (see Cache.getMaxTeamMembers). */
val hasUnlimitedInvites: Boolean get() = getActiveCompany()?.hasAccountManager == true

/**
 * Opens the account setup on its create-workspace step (request code 7003, as the
 * not-part-of-company dialog opens it); reason "Create workspace from team" (GUESS).
 */
fun Fragment.showCreateBusiness() {
    val activity = activity ?: return
    activity.startActivityForResult(
        activity.intentFor<AccountSetupActivity>(
            "argCreateWorkspaceFlow" to true,
            "argReason" to "Create workspace from team"
        ),
        7003
    )
}
