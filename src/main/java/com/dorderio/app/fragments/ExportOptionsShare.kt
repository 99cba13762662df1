/*
 * Sets up the share dialog: d gets action_continue with ExportOptionsShareContinue, neutralButton
 * gets resize with ExportOptionsShareResize, and b gets cancel with the empty
 * ExportOptionsShareCancel.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ExportOptionsShare(
    private val exportOptions: ExportOptions,
    private val item: ExportOptions.ShareItem,
    private val packageName: String,
    private val supportedFormats: Array<Format>,
    private val predefinedSize: DownloadProjectService.CoverSize,
    private val firstSelectedPageIndex: Int
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // Constructor values are only forwarded here: packageName and supportedFormats reach
        // shareItem, and predefinedSize and firstSelectedPageIndex reach the resize copy.
        builder.d(R.string.action_continue, ExportOptionsShareContinue(exportOptions, item, packageName, supportedFormats))
        builder.neutralButton(R.string.resize, ExportOptionsShareResize(predefinedSize, exportOptions, firstSelectedPageIndex))
        builder.b(android.R.string.cancel, ExportOptionsShareCancel)
    }
}
