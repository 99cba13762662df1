/*
 * Activity task that routes the user to workspace creation. When the active company id is 1, it
 * opens AccountSetupActivity directly with request code 7003; otherwise it switches to company 1
 * and passes the same create-workspace extras.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.MainActivity
import org.jetbrains.anko.startActivityForResult

object NotPartOfCompanyActivityCallback : Task<Activity> {
    override fun invoke(activity: Activity) {
        // The MainActivity flag is set before navigating, so a repeat call on the same
        // MainActivity does nothing; any other activity never carries the flag and always
        // proceeds.
        if ((activity as? MainActivity)?.awaitingWorkspaceSetup != true) {
            (activity as? MainActivity)?.awaitingWorkspaceSetup = true

            if (activeCompanyId == 1L) {
                activity.startActivityForResult<AccountSetupActivity>(
                    7003,
                    "argCreateWorkspaceFlow" to true,
                    "argReason" to "Create workspace after losing access"
                )
            } else {
                activity.changeCompany(
                    1L,
                    arrayOf("argCreateWorkspaceFlow" to true, "argReason" to "Create workspace after losing access"),
                    null
                )
            }
        }
    }
}
