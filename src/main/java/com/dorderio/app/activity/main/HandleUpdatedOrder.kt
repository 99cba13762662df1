/*
 * Applies a server response to an order update by parsing the returned order, swapping it in and
 * refreshing the form and price summary. It can then confirm the order with the original shipping
 * method and run a follow-up callback. A response that cannot be parsed ends in an error dialog or
 * a generic error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.json.JSONObject

fun OrderPrintAddressActivity.handleUpdatedOrder(
    clone: PrintOrder,
    address: Address?,
    formattedAddress: String?,
    continueWithOrder: Boolean,
    andDo: (() -> Unit)?,
    originalShippingMethod: ShippingMethod?,
    response: ApiResponse<JSONObject>
) {
    /* product_options are removed from the response before the order is parsed */
    response.data?.remove("product_options")

    // Yields null when the response has no data or does not parse; the two cases are told apart
    // further down.
    val o = fromJsonOrNull<PrintOrder>(response.data.toString(), PrintOrderTypeToken(), "")
    // Progress is hidden on every path, including both error paths.
    setProgressVisibility(View.GONE)
    if (o != null) {
        // The parsed PDF does not come from the response, so it is copied from the current order
        // before that order is replaced.
        o.project?.parsedPdf = order.project?.parsedPdf
        OrderPrintViews.update(clone, o)
        order = o
        this.address = address
        fillFormWithAddress(formattedAddress)
        refreshOrder()
        updatePriceSummary()

        if (continueWithOrder) {
            // The original method is matched again among the new order's shipping methods; if none
            // matches or address is null, a toast asks for shipping details instead of confirming.
            val selectedMethod = o.options?.shippingMethods?.firstOrNull { it.isSameAs(originalShippingMethod) }
            if (address != null && selectedMethod != null)
                confirmOrder(address, selectedMethod)
            else
                showToastRes(R.string.please_enter_shipping_details)
        }

        andDo?.invoke()
    } else if (response.data != null) {
        showContactErrorDialog(
            t = Exception("Unable to parse print order: ${response.data}")
        )
    } else {
        showGenericError()
    }
}
