package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.utilities.startUpgradeActivity

/**
 * The credit screen's "upgrade" row: opens the upgrade screen. In the stock image flow the reason
 * asks for the plan with paid images ("Use paid ..." opens the pro plus offer); otherwise the plain
 * upgrade. GUESS: when the screen's message promised a free trial ([trialDays] > 0) the upgrade
 * screen opens without a limited offer, so it shows the trial the message named.
 */
class UpgradeClickListener(
    private val activity: AvailableCreditActivity,
    private val imageOnly: Boolean,
    private val trialDays: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startUpgradeActivity(
            if (imageOnly) "Use paid images" else "Available credit",
            allowLimitedOffer = trialDays <= 0
        )
    }
}
