package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.PrintOptions
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Size buttons of the order screen: checking a size (each button's tag) sets it on the order and
 * rebinds the order. Checks made while the buttons are rebuilt (isUpdatingSizes) are ignored, as
 * is checking the size the order already has.
 */
class SizeCheckedListener(private val activity: OrderPrintActivity) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        if (!isChecked || activity.isUpdatingSizes)
            return

        val size = group.findViewById<View>(checkedId)?.tag?.toString() ?: return
        val order = activity.printOrder ?: return

        if (size != order.size) {
            OrderPrintActivity.trackOptionSelected(PrintOptions.Type.SIZE, size)
            order.size = size
            activity.bindOrder(order, activity.printOptions)
        }
    }
}
