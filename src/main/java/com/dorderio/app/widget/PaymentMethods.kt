package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.screenId

/**
 * The payment methods sheet: a tap posts cmdExecuteAction with the method as payload and the
 * requester ("argRequesterId") as value, as the payment screens read it.
 */
class PaymentMethods : OptionsDialogFragment<PaymentMethod>() {

    override val screenName = "Payment Methods"

    override fun createItems(): List<PaymentMethod> = PaymentMethod.values().toList()

    override fun onItemClick(position: Int, v: View) {
        Event("cmdExecuteAction", value = screenId.toInt(), payload = items[position]).postDelayed(0L)
        dismiss()
    }
}
