package com.dorderio.app.activity.main

/** Sets the injected fields of a [OrderPrintActivity] (Hilt_OrderPrintActivity). */
interface OrderPrintActivity_GeneratedInjector {
    fun injectOrderPrintActivity(activity: OrderPrintActivity)
}
