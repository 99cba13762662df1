/*
 * Closes the print activity when invoked; used as a dialog callback.
 */
package com.dorderio.app.activity.main


class FinishActivityAction(private val activity: OrderPrintActivity) : Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }
}
