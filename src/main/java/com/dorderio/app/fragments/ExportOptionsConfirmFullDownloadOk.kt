/*
 * Dialog confirmation callback that holds one full set of export choices. When the button is
 * pressed, it passes them unchanged to ExportOptions.downloadWithOptions.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.Format

internal class ExportOptionsConfirmFullDownloadOk(
    private val exportOptions: ExportOptions,
    private val format: Format,
    private val highQuality: Boolean,
    private val transparentBackground: Boolean,
    private val split: Boolean,
    private val shrink: Boolean,
    private val shareToPackage: String?,
    private val multipleImagesAsZip: Boolean,
    private val customIntentAction: String?
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // Arguments go by position and several are Booleans, so reordering the parameters of
        // downloadWithOptions would still compile but swap flags silently.
        exportOptions.downloadWithOptions(format, highQuality, transparentBackground, split, shrink, shareToPackage, multipleImagesAsZip, customIntentAction)
    }
}
