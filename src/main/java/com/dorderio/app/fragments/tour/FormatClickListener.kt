package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.model.FormatCategory

/**
 * Click on a format circle of [FormatSetupPage]: toggles the format in the page's enabled set and
 * shows the new state through the two overlays (the dimming one fades out while the selection
 * one shows, the same alphas the page sets when it builds the circle).
 */
class FormatClickListener(
    private val page: FormatSetupPage,
    private val category: FormatCategory,
    private val overlay: View,
    private val overlaySelected: View
) : View.OnClickListener {
    override fun onClick(v: View) {
        val selected = page.enabledFormats[category.id] != true

        page.enabledFormats[category.id] = selected

        overlay.animate().alpha(if (selected) .0f else 0.9f).start()
        overlaySelected.animate().alpha(if (selected) .5f else .0f).start()
    }
}
