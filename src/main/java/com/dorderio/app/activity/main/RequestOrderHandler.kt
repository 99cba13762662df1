/*
 * Handles the response to a print order request. It parses the order and fills in project details.
 * It then binds a complete order directly, repairs a missing product type and resubmits through
 * updateOrder, or reports the failure. Options chosen on the previous order are captured first, so
 * OrderOptionsUpdate can restore them once the resubmitted order returns, and the main progress
 * indicator is hidden whichever branch runs.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import kotlinx.coroutines.launch
import org.json.JSONObject

class RequestOrderHandler(private val activity: OrderPrintActivity, private val productType: String?, private val joParams: JSONObject) {
    suspend fun handle(response: ApiResponse<JSONObject>) {
        // This snapshot is taken before any branch below replaces printOrder or resubmits the
        // order.
        val selectedSubProduct = activity.printOrder?.subProductType
        val selectedCoatingType = activity.printOrder?.coatingType
        val selectedColor = activity.printOrder?.color
        val selectedSize = activity.printOrder?.size
        val selectedPaperSize = activity.printOrder?.paperSize
        val selectedSideType = activity.printOrder?.sideType
        val selectedQuantity = activity.printOrder?.quantity

        // A null body or unparseable JSON yields a null order, which leads to the error branch.
        val order = response.body?.toString()?.fromJsonOrNull<PrintOrder>(PrintOrderTypeToken(), "")
        val options = order?.options
        val productTypes = options?.productTypes
        val countryCode = order?.countryCode
        val orderProductType = order?.productType


        // The parsed project inherits PDF status, and an empty or missing encodedId falls back to
        // the current project's.
        order?.project?.parsedPdf = activity.project.isPdf
        if (order?.project?.encodedId.isNullOrEmpty()) {
            order?.project?.encodedId = activity.project.encodedId
        }

        if (order != null) {
            // Options are stored as soon as an order parses, even if it later proves incomplete.
            activity.printOptions = options
        }

        if (order == null || options == null || countryCode.isNullOrEmpty() || orderProductType.isNullOrEmpty()) {
            // Only a missing product type with a non-empty list of offered types is recoverable;
            // any other gap is handled as an error.
            if (order == null || options == null || countryCode.isNullOrEmpty() || productTypes.isNullOrEmpty()) {
                when {
                    NetworkErrors.isNetworkError(response.code) -> {
                        showConnectionError(activity)
                        activity.finish()
                    }
                    // Codes 406 and 412 skip the contact dialog and instead trigger the
                    // not-supported report on the default dispatcher.
                    response.code != 406 && response.code != 412 -> activity.showContactErrorDialog(
                        onOk = FinishActivityAction(activity),
                        onAboutToSend = ParseErrorDialogAction(activity, response, joParams)
                    )
                    else ->
                        activity.lifecycleScope.launch(defaultDispatcher) {
                            PrintNotSupportedReporter(activity).report()
                        }
                }
            } else {
                // The requested type wins if offered, else the first offered; for example, a null
                // request with the list [a, b] picks a.
                order.productType = productType?.takeIf { it in productTypes } ?: productTypes.first()
                OrderPrintActivity.updateOrder(
                    activity,
                    order,
                    onFixParams = null,
                    onSuccess = OrderOptionsUpdate(
                        selectedSubProduct,
                        activity,
                        selectedCoatingType,
                        selectedColor,
                        selectedSize,
                        selectedPaperSize,
                        selectedSideType,
                        selectedQuantity,
                    )
                )
            }
        } else {
            activity.printOrder = order
            activity.bindOrder(order, activity.printOptions)
        }

        activity.setMainProgressVisibility(View.GONE)
    }
}
