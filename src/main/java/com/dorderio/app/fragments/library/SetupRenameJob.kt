/*
 * Renames a palette on the server with a PATCH of the prepared body. If the response has data, it
 * copies the name onto the local palette, posts an update event and notifies the holder; otherwise
 * it shows an error and clears loading. In both cases the name field is made focusable again.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.network.MethodType
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.setFocusableState
import okhttp3.RequestBody

internal class SetupRenameJob(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val endpoint: String,
    private val palette: BrandKitPalette,
    private val params: RequestBody,
    private val context: BrandKitContext,
    private val name: String,
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val etName: EditTextWithOnBack
) {
    suspend fun run() {
        // The URL is the endpoint plus the palette id, so endpoint "x" and id 7 give "x/7".
        placeholders.repository.request(
            "$endpoint/${palette.id}",
            params,
            ServerConfig.apiUrl(),
            false,
            MethodType.PATCH
        ).data?.let {
            // The local name changes only after the server answers with data, so a failed rename
            // keeps the old name.
            palette.name = name

            Event(
                "cmdBrandKitPaletteUpdated",
                palette
            ).postDelayed(0L)

            holder.notifyChanged()
        } ?: run {
            placeholders.showError(false)
            holder.setLoading(false, false)
        }

        // This runs after either branch.
        etName.setFocusableState(true)
    }
}
