/*
 * Dialog task that picks a route to workspace creation from isNotLoggedIn and the active company
 * id. When isNotLoggedIn is true, it opens AccountSetupActivity with request code 7003 if company
 * 1 is active, or else switches to company 1 with the same extras. Otherwise it shows a toast and
 * stores NotPartOfCompanyActivityCallback in Dorderio.activityCallback for later use.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.jetbrains.anko.startActivityForResult

class NotPartOfCompanyDialogListener(private val context: Context) : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        val signedIn = isNotLoggedIn

        if (activeCompanyId == 1L && signedIn) {
            // If getActivity yields null, nothing is started and no toast is shown.
            context.getActivity()?.startActivityForResult<AccountSetupActivity>(
                7003,
                "argCreateWorkspaceFlow" to true,
                "argReason" to "Create workspace after losing access"
            )
        } else if (signedIn) {
            context.changeCompany(
                1L,
                arrayOf("argCreateWorkspaceFlow" to true, "argReason" to "Create workspace after losing access"),
                null
            )
        } else {
            context.showToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)
            Dorderio.activityCallback = NotPartOfCompanyActivityCallback
        }
    }
}
