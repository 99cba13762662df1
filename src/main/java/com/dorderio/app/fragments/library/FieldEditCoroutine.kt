package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitField

/**
 * Unlike FieldTapAction, this always opens the editor, whatever the value or role.
 */
private class FieldEditCoroutine(val holder: BrandKitElementsWithPlaceholders<BrandKitAsset>.FieldsViewHolder, val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>, val key: String, val view: View, val field: BrandKitField) {

    /**
     * Marks [key] as selected and opens the editor for the [field]'s value, binding the field to [view] again when
     * done.
     */
    suspend fun run() {
        val withUserDetails = holder.withUserDetails(refresh = false)
        // The key is marked selected before the editor opens, even when no activity is available
        // and the edit is skipped.
        placeholders.selectedKey = key
        val group = view as ViewGroup
        val value = field.getValue(withUserDetails)
        field.edit(placeholders.activity ?: return, value, FieldEditAction(holder, group, field))
    }

}
