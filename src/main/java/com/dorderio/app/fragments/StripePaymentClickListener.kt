package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R.id as ViewIds
import org.jetbrains.anko.startActivity

/**
 * The card payment dialog's buttons: 0 = learn more (the help center), 1 = apply the typed
 * discount code, 2 = pay with the card entered.
 */
class StripePaymentClickListener(private val payment: StripePayment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // GUESS: the trial's "learn more" icon opens the help center, when the app has one.
            0 -> AppInfo.helpUrl()?.let { url -> payment.context?.startActivity<WebContainerActivity>("text" to url) }
            // A code that names no product goes to the server's discount lookup (updateDiscountInfo's
            // last branch; an unknown code shows "invalid discount code").
            1 -> (payment.findCachedView(ViewIds.etDiscountCode) as? TextInputEditText)?.trimmedText
                ?.takeIf { it.isNotEmpty() }?.let { payment.updateDiscountInfo(it) }
            2 -> payment.cardWidget?.let { payment.submitCard(it, null) }
        }
    }
}
