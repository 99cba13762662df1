/*
 * Maps an asset type key to the Placeholder list built from the matching JSON array. It returns
 * null when TemplateAssetType does not know the type or the array is absent. Entries without an id
 * are dropped first, so each index is a position in the filtered list. An entry gets a basic
 * config from its own fields unless campaign configs hold an object under its id; then that object
 * supplies the label, order, length, tooltip, group and mls.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.model.PlaceholderConfig
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.utilities.filterObjects
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

class PlaceholdersForType(
    private val placeholdersObject: JSONObject,
    private val campaignPlaceholderConfigs: JSONObject?,
    private val userInputMapping: JSONObject?
) : (String) -> List<Placeholder>? {
    override fun invoke(type: String): List<Placeholder>? {
        val assetsJa = placeholdersObject.optJSONArray(type)
        val typeFromId = TemplateAssetType.fromId(type)

        return if (typeFromId != null && assetsJa != null) {
            val assets = assetsJa.filterObjects(PlaceholderHasId())

            // Example: an array [{label: a}, {id: x}] yields one placeholder for x, with index 0,
            // because the first entry was filtered out.
            assets.mapIndexed { index, jo ->
                val id = jo.getString("id")
                val joConfig = campaignPlaceholderConfigs?.optJSONObject(id)

                Placeholder(
                    if (campaignPlaceholderConfigs == null || joConfig == null) {
                        PlaceholderConfig(
                            id,
                            typeFromId,
                            optStringNull("label", null, jo),
                            index,
                            user_profile = optStringNull("user_profile", null, jo),
                            folders = TemplateAutomationActivity.getFolders(jo, typeFromId),
                            isBrand = jo.optString("type") == "brand_asset"
                        )
                    } else {
                        // The label tries userInputMapping first, then the config's label, then
                        // the entry's own label. The order uses the config's value and falls back
                        // to the filtered index.
                        PlaceholderConfig(
                            id,
                            typeFromId,
                            userInputMapping?.optStringNull(id, null)
                                ?: optStringNull("label", null, joConfig)
                                ?: optStringNull("label", null, jo),
                            joConfig.optInt("order", index),
                            max_length = joConfig.optInt("max_length", -1).let {
                                // A missing or -1 max_length becomes null, so {max_length: 40}
                                // gives 40 while an absent key gives null.
                                if (it > -1) it
                                else null
                            },
                            keep_if_empty = joConfig.optBoolean("keep_if_empty"),
                            tooltip = optStringNull("tooltip", null, joConfig),
                            group = optStringNull("group", null, joConfig),
                            // mls is only kept as text when it doesn't read as a non-zero number
                            mls = joConfig.optLong("mls").takeIf { it == 0L }?.let { optStringNull("mls", null, joConfig) },
                            user_profile = optStringNull("user_profile", null, jo),
                            folders = TemplateAutomationActivity.getFolders(jo, typeFromId),
                            isBrand = jo.optString("type") == "brand_asset"
                        )
                    }
                )
            }
        } else null
    }
}
