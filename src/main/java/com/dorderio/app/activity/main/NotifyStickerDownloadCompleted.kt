/*
 * Forwards the id held in downloadId to completeStickerDownload with no other work.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.notifyStickerDownloadCompleted(downloadId: Ref.ObjectRef<String>) {
    completeStickerDownload(downloadId.element)
}
