package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.utilities.openWorkspaceSetup

/**
 * The buttons of [WhatsNewInRelease]: [button] 0 closes the sheet (dismissing shows the business
 * showcase), 1 tries the business features: the use is logged and the setup-start incentive marked
 * (WhatsNewInReleaseOnCreateViewSetup), the workspace set-up opens in its create-workspace flow and
 * the sheet closes without the showcase.
 */
class WhatsNewInReleaseClickListener(private val release: WhatsNewInRelease, private val button: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (button) {
            0 -> release.dismiss()
            1 -> {
                release.shown = true
                WhatsNewInReleaseOnCreateViewSetup()
                release.activity?.openWorkspaceSetup(0L, "argCreateWorkspaceFlow" to true, "argReason" to "Whats new")
                WhatsNewInReleaseOnCreateViewDismiss(release)()
            }
        }
    }
}
