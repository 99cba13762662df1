/*
 * Builds the Placeholder list for one asset type key like the basic path of PlaceholdersForType,
 * but without campaign configs. It returns null for an unknown type or a missing array, drops
 * entries without an id, and passes each entry's position in the filtered list as its index.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.model.PlaceholderConfig
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.utilities.filterObjects
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

class UserMappingEntries(
    private val placeholdersObject: JSONObject,
    private val userMappings: JSONObject?
) : (String) -> List<Placeholder>? {
    override fun invoke(type: String): List<Placeholder>? {
        val entriesJa = placeholdersObject.optJSONArray(type)
        val typeFromId = TemplateAssetType.fromId(type)

        return if (typeFromId != null && entriesJa != null) {
            val entries = entriesJa.filterObjects(EntryHasId())

            entries.mapIndexed { index, jo ->
                val id = jo.getString("id")

                // The label comes from userMappings under the entry's id when it is present there,
                // and otherwise from the entry's own label field.
                Placeholder(
                    PlaceholderConfig(
                        id,
                        typeFromId,
                        if (userMappings != null) optStringNull(id, null, userMappings) ?: optStringNull("label", null, jo)
                        else optStringNull("label", null, jo),
                        index,
                        user_profile = optStringNull("user_profile", null, jo),
                        folders = TemplateAutomationActivity.getFolders(jo, typeFromId),
                        isBrand = jo.optString("type") == "brand_asset"
                    )
                )
            }
        } else null
    }
}
