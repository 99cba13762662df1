package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitField
import com.dorderio.core.util.Searchable

private class UpdateFieldsCoroutine(val holder: BrandKitElementsWithPlaceholders<BrandKitAsset>.FieldsViewHolder, val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>, val allKeys: List<String>) {

    suspend fun run() {
        holder.setProgressShown(true)

        // A null result means the fetch failed; progress is hidden and the error only shows when
        // the user can see it.
        val keysAndValues = placeholders.repository.getAssets(allKeys, placeholders.context)

        if (keysAndValues == null) {
            holder.setProgressShown(false)
            if (placeholders.userVisible)
                placeholders.showError(false)

            return
        }

        val withUserDetails = holder.withUserDetails(refresh = true).filter { (_, values) ->
            // Keep non-empty values that match the search query, if there is one
            val value = values.firstOrNull()
            // Only the first value counts, so a field whose first value is empty is dropped even
            // if later ones are not.
            value != null && value.length > 0 && (placeholders.searchQuery.isEmpty() || Searchable.matches(placeholders, value))
        }

        // Fields with a value in the user details or in the fetched assets, each group only once
        val filteredKeys = (withUserDetails.keys + keysAndValues.keys).let { keys ->
            BrandKitField.values().filter { it.key in keys }.map { it.parent ?: it }
                .toSet().toList()
        }

        // Fill the field views in order, clearing the ones left over
        var index = 0
        for (fieldView in holder.fieldViews.entries) {
            // Views beyond the filtered keys get null, which clears their field.
            val field = filteredKeys.getOrNull(index++)
            fieldView.setValue(field)
            holder.bindField(fieldView.key, field)
        }

        holder.setProgressShown(false)
    }

}
