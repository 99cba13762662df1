package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.core.util.toJson
import org.jetbrains.anko.intentFor

/**
 * Click handler of the order screen's buttons: [button] 0 (close) leaves the screen, 1 (continue)
 * opens the print proof review of the priced order for the selected pages. The checkout result
 * (request 9002) comes back to the order screen, which hands it to its caller. Continue does
 * nothing until an order has been priced.
 */
class OrderPrintClickListener(private val activity: OrderPrintActivity, private val button: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (button == 0) {
            activity.finish()
            return
        }

        val order = activity.printOrder ?: return
        activity.startActivityForResult(
            activity.intentFor<OrderPrintProofActivity>(
                "argProject" to activity.project.cacheKey,
                "argPrintPages" to activity.pages,
                "argPrintOrder" to toJson(order)
            ),
            9002
        )
    }
}
