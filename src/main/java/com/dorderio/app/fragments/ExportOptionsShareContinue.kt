/*
 * Continue action for the share dialog that calls shareItem with the item, its title and multiple
 * flag, the package name and the formats.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.Format

internal class ExportOptionsShareContinue(
    private val exportOptions: ExportOptions,
    private val item: ExportOptions.ShareItem,
    private val packageName: String,
    private val supportedFormats: Array<Format>
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // Throws if the item's title is null.
        exportOptions.shareItem(item, item.title!!, packageName, item.multiple, supportedFormats)
    }
}
