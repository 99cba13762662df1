/*
 * Shows a print option selector only when it has enough items to choose from.
 */
package com.dorderio.app.activity.main

import androidx.core.view.isVisible
import com.dorderio.app.model.PrintOptions

internal fun OrderPrintActivity.PrintOptionSelection.updateVisibility(items: Collection<*>?) {
    val units = items?.size ?: 0
    // A SUB_PRODUCT_TYPE shows with one item; other types need at least two.
    val requiredUnits = when (optionType) {
        PrintOptions.Type.SUB_PRODUCT_TYPE -> 0
        else -> 1
    }
    container.isVisible = units > requiredUnits

    labelView.isVisible = container.isVisible
}
