package com.dorderio.app.activity.main

import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.model.PrintOptions

/**
 * Menu of one order option (colour, paper size, printed sides or quantity): the item id is the
 * index into [optionList] (and [labels], [quantities]). Choosing another value than [selected] sets
 * it on the order, shows its label in the [anchor] field and sends the order to be quoted again
 * (OrderPrintActivity.update, which rebinds it with the prices of its new options).
 */
class OptionPickerListener(
    private val optionList: List<String>,
    private val selected: String?,
    private val activity: OrderPrintActivity,
    private val optionType: PrintOptions.Type,
    private val quantities: List<Int?>?,
    private val anchor: View,
    private val labels: List<String>
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val value = optionList.getOrNull(item.itemId) ?: return false
        if (value == selected)
            return true

        val order = activity.printOrder ?: return true
        OrderPrintActivity.trackOptionSelected(optionType, value)

        when (optionType) {
            PrintOptions.Type.COLOR -> order.color = value
            PrintOptions.Type.PAPER_SIZE -> order.paperSize = value
            PrintOptions.Type.SIDE_TYPE -> order.sideType = value
            PrintOptions.Type.QUANTITY -> order.quantity = quantities?.getOrNull(item.itemId)
            else -> {}
        }

        labels.getOrNull(item.itemId)?.let { (anchor as? TextView)?.text = it }
        activity.update(order)
        return true
    }
}
