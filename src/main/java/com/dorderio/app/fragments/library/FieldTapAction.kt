/*
 * Handles a tap on a brand kit field. It reads the field's value from the holder's cached user
 * details and records the field as selected. Then it opens an editor for managers, offers a
 * chooser of the group's values when the value is empty, or posts an event that applies the value
 * as text or as a parsed brand kit element.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Event
import com.dorderio.core.util.alertCompatSelectorForFragment
import com.dorderio.core.util.showDialog

private class FieldTapAction(val holder: BrandKitElementsWithPlaceholders<BrandKitAsset>.FieldsViewHolder, val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>, val field: BrandKitField, val view: View) {

    /**
     * Selects the [field]'s value, lets a manager edit it in the [view], or offers the non-empty values of the
     * field's group to choose from.
     */
    suspend fun run() {
        val withUserDetails = holder.withUserDetails(refresh = false)
        placeholders.selectedKey = field.key
        val value = field.getValue(withUserDetails)

        // Managers always edit, even when a value exists. Non-managers reach the chooser only when
        // the value is empty and the field is a group; otherwise nothing more happens.
        if (value.isNullOrEmpty() || placeholders.context.isManager) {
            if (placeholders.context.isManager) {
                val group = view as ViewGroup
                field.edit(placeholders.activity ?: return, value, FieldEditAction(holder, group, field))
            } else if (field.isGroup) {
                val details = holder.withUserDetails(refresh = false)
                val values = field.children.mapNotNullTo(ArrayList<String>()) { child ->
                    child.getValue(details)?.takeIf { it.isNotEmpty() }
                }
                // The group's own non-empty value goes first, so the chooser's indices line up
                // with the list that FieldValueSelected reads.
                field.getValue(details)?.takeIf { it.isNotEmpty() }?.let { values.add(0, it) }

                showDialog(
                    alertCompatSelectorForFragment(
                        placeholders,
                        field.title,
                        values,
                        FieldValueSelected(placeholders, values, field)
                    )
                )
            }
        } else if (placeholders.textMode) {
            Event("cmdTextChanged", value, animated = true)
                .postDelayed(0L)
        } else {
            val text = BrandKitText.parse(value)

            Event("cmdBrandKitElementSelected", key = field.key, data = text, brandKitContext = placeholders.context).postDelayed(0L)
        }
    }

}
