package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.utilities.fetchCredit
import org.jetbrains.anko.startActivity

/**
 * The credit screen's buttons: 0 = use credit (the balance is read again first and the credit is
 * spent only when it still covers the item, see [OnSufficientCreditResult]); 1 = buy credit (the
 * credit packs screen, asked for the credit this item needs).
 */
class CreditClickListener(private val activity: AvailableCreditActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                activity.setProgressVisibility(View.VISIBLE)
                fetchCredit(activity, OnSufficientCreditResult(activity))
            }
            1 -> activity.startActivity<CreditPacksActivity>("argRequiredCredit" to activity.requiredCredit)
        }
    }
}
