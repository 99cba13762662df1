/*
 * A dialog-only host with no toolbar: it shows the credit reward dialog screen on first creation
 * and finishes once a dialog screen is dismissed.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.DialogScreenFragment

class CreditRewardActivity : ContainerActivity(), DialogScreenFragment.DismissListener {
    override val toolbarMode = ContainerActivity.ToolbarMode.NO_TOOLBAR

    override fun onDialogDismissed(name: String?, dialog: DialogInterface?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped on recreation, so the dialog is not shown a second time.
        if (savedInstanceState == null)
            showDialog(DialogScreen.CREDIT_REWARD)
    }
}
