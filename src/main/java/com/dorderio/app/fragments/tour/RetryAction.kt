/*
 * Restarts a failed PDF task from its status entry. invoke takes the first matching case. A stored
 * retry intent is sent again as it is. Otherwise the import, conversion or download flag picks
 * what to restart for the status URL. If no case matches, nothing happens.
 */
package com.dorderio.app.fragments.tour

import android.content.Intent
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.downloadUrl
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.internals.AnkoInternals

class RetryAction(
    private val retryIntent: Intent?,
    private val isImport: Boolean,
    private val status: ConversionStatus,
    private val isConversion: Boolean,
    private val isDownload: Boolean
) : (ToolbarActivity) -> Unit {

    override fun invoke(it: ToolbarActivity) {
        when {
            retryIntent != null -> it.startServiceSafely(retryIntent)
            isImport ->
                it.startServiceSafely(
                    AnkoInternals.createIntent(it, PdfImportService::class.java, arrayOf("item" to status.url)).setData(null)
                )
            // With no export format stored, a conversion retry does nothing. The format name must
            // match a constant of the enum used on the chosen path, or valueOf throws
            // IllegalArgumentException. For example, a name that exists in
            // ConvertToPdfService.Format but not in PdfConvertService.Action fails on the second
            // path.
            isConversion -> status.exportFormat?.let { formatName ->
                // Without a stored conversion path the file still has to be converted to PDF first
                if (!getUserPreferences().contains("prefsKeyPdfConversionForPath_" + status.url))
                    // Both paths send the enum ordinal as index and the URL as item, with no data
                    // URI.
                    it.startServiceSafely(
                        AnkoInternals.createIntent(
                            it,
                            ConvertToPdfService::class.java,
                            arrayOf(
                                "index" to ConvertToPdfService.Format.valueOf(formatName).ordinal,
                                "item" to status.url
                            )
                        ).setData(null)
                    )
                else
                    it.startServiceSafely(
                        AnkoInternals.createIntent(
                            it,
                            PdfConvertService::class.java,
                            arrayOf(
                                "index" to PdfConvertService.Action.valueOf(formatName).ordinal,
                                "item" to status.url
                            )
                        ).setData(null)
                    )
            }
            // A download is retried only when isUrl accepts the status URL. downloadUrl gets a
            // fallback built with no URL.
            isDownload && isUrl(status.url) -> {
                it.downloadUrl(status.url, null, ShowStatusClick3Fallback(null))
            }
        }
    }
}
