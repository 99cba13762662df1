/*
 * Called with the index the user picks in the value chooser. In text mode it posts the chosen
 * string as a text change; otherwise it parses the string into brand kit text and posts it as the
 * selected element for the field's key.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Event

internal class FieldValueSelected(val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>, val values: List<String>, val field: BrandKitField) : (Int) -> Unit {

    override fun invoke(index: Int) {
        if (placeholders.textMode) {
            Event("cmdTextChanged", values[index], animated = true)
                .postDelayed(0L)
        } else {
            val text = BrandKitText.parse(values[index])

            Event("cmdBrandKitElementSelected", key = field.key, data = text, brandKitContext = placeholders.context).postDelayed(0L)
        }
    }

}
