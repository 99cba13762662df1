/*
 * Runs a conversion action on the raw PDF looked up by the status's item id, and does nothing when
 * no raw PDF is found.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.PdfConvertService

internal suspend fun ConvertFiles.convertAfterLookup(
    status: ConversionStatus,
    convertAction: PdfConvertService.Action
) {
    val raw = getRawPdf(status.itemId)

    if (raw != null) {
        executeAction(
            convertAction,
            raw
        )
    }
}
