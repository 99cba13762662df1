/*
 * On dialog confirmation, stores a relaunch callback on Dorderio, marks startup complete and opens
 * LandingActivity in upgrade mode with request code 1122.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.content.Intent
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.core.util.launchForResult

class UpgradeConfirmHandler(
    private val subscriptionIab: SubscriptionIab,
    private val product: String
) : (DialogInterface) -> Unit {

    override fun invoke(d: DialogInterface) {
        // The class is captured now, so the callback later relaunches the same activity type that
        // showed the dialog.
        val activityClass = subscriptionIab.findActivity()?.javaClass
        Dorderio.activityCallback = {
            if (!hasPaidAccess()) {
                // The relaunch runs only without paid access. A title of brand kit, ignoring case,
                // picks request code 6002; any other title picks 1122.
                it.startActivityForResult(
                    Intent(it, activityClass)
                        .putExtra("argReason", subscriptionIab.titleInAnalytics)
                        .putExtra("item", product),
                    if (subscriptionIab.titleInAnalytics.equals("brand kit", true))
                        6002 else 1122
                )
            }
        }
        Dorderio.startupComplete = true
        subscriptionIab.findActivity().hideProgress()
        subscriptionIab.findActivity()?.launchForResult(
            LandingActivity::class.java,
            1122,
            "UPGRADE_FLOW" to true,
            "REDIRECT_FROM_GUEST_MODE" to true
        )
    }
}
