/*
 * Checks a new palette name, acting as a function that returns an error string resource or null.
 * An empty name returns must_not_be_empty and nothing else happens. A non-empty name builds a
 * palette, starts loading and launches a create request in the fragment's lifecycle scope, then
 * returns null at once. When the response arrives, the new palette is put at the front of the
 * loaded list, an update event is posted and the holder is notified; otherwise an error is shown
 * and loading stops.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import org.json.JSONObject

internal class SeeAllNameCheck(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder
) : (String) -> Int? {
    override fun invoke(name: String) = if (name.isNotEmpty()) {
        val newAsset = BrandKitPalette().apply {
            getBrandKitPalettes(placeholders.brandKitContext)?.let {
                // The first entry is the newest palette, so the new one gets the next order above
                // it; an empty list gives order 1.
                order = (it.firstOrNull()?.order ?: 0) + 1
            } ?: run {
                // With no loaded palette list the server picks the position.
                autoOrder = true
            }

            // Inside apply the bare name is the invoke parameter, so this.name is needed to reach
            // the palette's property.
            this.name = name
        }

        // Loading starts here, and only the failure branch below turns it off.
        holder.setLoading(true, false)
        Analytics.logEvent("Add library palette", true, true)

        placeholders.run {
            lifecycleScope.launchOnMain {
                // A response without data counts as failure, whatever else it holds.
                repository.request(
                    BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany),
                    newAsset.toJson().toRequestBody(), ServerConfig.apiUrl()
                ).data?.let { input ->
                    BrandKitPalette(input as JSONObject).let { asset ->
                        getBrandKitPalettes(brandKitContext)?.add(0, asset)

                        Event(
                            "cmdBrandKitPaletteUpdated",
                            asset
                        ).postDelayed(0L)

                        holder.notifyChanged()
                    }
                } ?: run {
                    showError(false)
                    holder.setLoading(false, false)
                }
            }
        }

        // Null is returned before the request finishes, so it only means the name passed the
        // check.
        null
    } else R.string.must_not_be_empty
}
