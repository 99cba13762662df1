/*
 * Alert builder hook that passes android.R.string.ok and the empty ExportOptionsOnDownloadOk
 * callback to the builder's d, and ignores the content view.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.View
import org.jetbrains.anko.AlertBuilder

internal object ExportOptionsOnDownload : (AlertBuilder<DialogInterface>, View) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>, contentRoot: View) {
        builder.d(android.R.string.ok, ExportOptionsOnDownloadOk)
    }
}
