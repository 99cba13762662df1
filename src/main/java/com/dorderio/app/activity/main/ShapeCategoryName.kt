package com.dorderio.app.activity.main

import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

/**
 * Resolves the localized name of a shape category from its key, falling back to the category's own name.
 */
internal object ShapeCategoryName : (JSONObject) -> String? {
    override fun invoke(joCategory: JSONObject) =
        joCategory.optStringNull("key")?.let {
            // A key with no matching "shapes_<key>" string resource yields 0, so the category
            // falls back to its "name" field instead of a localized label.
            val resource = getResourceId("shapes_$it", "string")

            if (resource != 0)
                getTextResource(resource)
            else
                null
        } ?: joCategory.optStringNull("name")
}
