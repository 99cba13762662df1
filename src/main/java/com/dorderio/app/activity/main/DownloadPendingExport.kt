/*
 * Downloads the export returned by peek(), and does nothing when peek() returns null.
 */
package com.dorderio.app.activity.main

fun DesignEditorActivity.downloadPendingExport() {
    pendingExports.peek()?.let {
        downloadVideo(it)
    }
}
