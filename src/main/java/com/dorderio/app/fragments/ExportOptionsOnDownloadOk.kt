/*
 * Dialog callback with an empty body, paired with the ok label in ExportOptionsOnDownload.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

internal object ExportOptionsOnDownloadOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
