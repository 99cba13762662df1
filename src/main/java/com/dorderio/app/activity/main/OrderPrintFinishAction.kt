/*
 * Wraps activity.finish() as a plain () -> Unit callback value.
 */
package com.dorderio.app.activity.main

/** Finishes [activity] when invoked */
internal class OrderPrintFinishAction(private val activity: OrderPrintActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
