/*
 * Rebinds the activity's current order and options, ignoring both JSON arguments; does nothing
 * when printOrder is null.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class OrderUpdateCallback(private val activity: OrderPrintActivity) : Function2<JSONObject, JSONObject, Unit> {
    override fun invoke(order: JSONObject, data: JSONObject) {
        activity.printOrder?.let { activity.bindOrder(it, activity.printOptions) }
    }
}
