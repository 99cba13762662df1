package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getCreditCount
import com.dorderio.core.base.quantityString
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * Shown (by CreditRewardActivity) once a purchase of credits went through: the credit balance the
 * user now has. Closing it closes the host activity.
 */
class CreditReward : DialogScreenFragment() {

    override val screenName = "Credit Reward"

    override val layoutRes: Int
        get() = R.layout.dialog_credit_reward

    override val titleRes: Int
        get() = R.string.thank_you_for_your_purchase

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(android.R.string.ok, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        val credits = getCreditCount()
        Analytics.logEventWithData("Credit reward shown", mapOf("credits" to credits.toString()))

        contentView?.findViewById<TextView>(R.id.tvCredit)?.text = quantityString(R.plurals.p_credits, credits, credits)
    }
}
