/*
 * Handles a finished print order call. If the activity has a printOrder, it caches the order id
 * and prices on OrderPrintActivity's companion and empties the order's own price list. It then
 * returns to DesignEditorActivity with the project key, current page, serialized order, options
 * and pages, and finishes. Without a printOrder nothing happens.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.util.toJson
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

class PrintOrderResultCallback(
    private val activity: OrderPrintActivity,

) : Function2<JSONObject, JSONObject, Unit> {
    override fun invoke(joParams: JSONObject, joResult: JSONObject) {
        activity.printOrder?.let { printOrder: PrintOrder ->
            OrderPrintActivity.cachedOrderId = printOrder.id
            // toList copies the prices, so the cache keeps them after the clear below while the
            // serialized order carries none.
            OrderPrintActivity.cachedPrices = printOrder.prices?.toList()

            printOrder.prices?.clear()

            activity.resultSet = true

            activity.setResult(
                Activity.RESULT_OK,
                AnkoInternals.createIntent(
                    activity,
                    DesignEditorActivity::class.java,
                    arrayOf(
                        "argProject" to activity.project.getCacheKey(),
                        "argEditorCurrentPage" to activity.pages.last() + 1,
                        "argPrintOrder" to toJson(printOrder),
                        "argOptions" to activity.printOptions?.toJson(),
                        "argPrintPages" to activity.pages
                    )
                )
            )

            activity.finish()
        }
    }
}
