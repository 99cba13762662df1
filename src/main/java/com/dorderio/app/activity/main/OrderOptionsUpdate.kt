/*
 * Restores option choices captured before an order update, then rebinds the order to the
 * activity's screen with its current print options.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class OrderOptionsUpdate(
    private val selectedSubProduct: String?,
    private val activity: OrderPrintActivity,
    private val selectedCoatingType: String?,
    private val selectedColor: String?,
    private val selectedSize: String?,
    private val selectedPaperSize: String?,
    private val selectedSideType: String?,
    private val selectedQuantity: Int?
) : Function2<JSONObject, JSONObject, Unit> {
    /**
     * Both JSON arguments go unused; each non-null captured choice overwrites the matching
     * printOrder field, while a null choice leaves the field as the update returned it.
     */
    override fun invoke(data: JSONObject, joError: JSONObject) {
        // Reapply the options that were selected before the order was reloaded
        selectedSubProduct?.let { activity.printOrder?.subProductType = it }
        selectedCoatingType?.let { activity.printOrder?.coatingType = it }
        selectedColor?.let { activity.printOrder?.color = it }
        selectedSize?.let { activity.printOrder?.size = it }
        selectedPaperSize?.let { activity.printOrder?.paperSize = it }
        selectedSideType?.let { activity.printOrder?.sideType = it }
        selectedQuantity?.let { activity.printOrder?.quantity = it }

        // Rebinding runs only when printOrder is non-null, after all fields are set.
        activity.printOrder?.let { activity.bindOrder(it, activity.printOptions) }
    }
}
