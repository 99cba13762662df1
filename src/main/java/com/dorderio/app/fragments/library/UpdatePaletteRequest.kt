/*
 * Changes one colour on the server with a PATCH and applies the change locally only on success. It
 * builds a separate object from the colour's JSON, writes the new hex value there and sends that
 * copy. The original takes the copy's colour once a response body arrives, and then the holder
 * rebinds. With no body it shows an error and clears loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.toHexColor
import com.dorderio.app.utilities.toRequestBody

class UpdatePaletteRequest(
    val thisUpdate: BrandKitColor,
    val color: Int,
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
) {
    suspend operator fun invoke() {
        // A copy keeps the displayed colour unchanged if the request fails.
        val paletteMock = BrandKitColor(thisUpdate.toJson())

        paletteMock.value = color.toHexColor()

        holder.setLoading(true, false)

        Analytics.logEvent("Update library ${thisUpdate.type}", true, true)

        val result = placeholders.repository.request(
            "${holder.endpoint}/${thisUpdate.id}",
            paletteMock.toRequestJson().toRequestBody(),
            ServerConfig.apiUrl(),
            method = MethodType.PATCH
        )

        if (result.body != null) {
            thisUpdate.color = paletteMock.color

            holder.bind()
        } else {
            placeholders.showError(false)
            holder.setLoading(false, false)
        }
    }
}
