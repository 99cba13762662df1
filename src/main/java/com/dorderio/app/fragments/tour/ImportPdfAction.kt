/*
 * Marks a conversion's URL as ready for submission and starts the PDF import for it. invoke first
 * stores true in user preferences under a key made from the status URL. It then sends
 * PdfImportService an intent with that URL as item and no data URI.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.putBoolean
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

class ImportPdfAction(
    private val status: ConversionStatus
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        getUserPreferences().putBoolean("prefsKeyPdfReadyForSubmissionForUrl_" + status.url, true)

        it.startServiceSafely(
            AnkoInternals.createIntent(
                it,
                PdfImportService::class.java,
                arrayOf("item" to status.url)
            ).setData(null)
        )
    }
}
