/*
 * Unwraps the download id reference and completes that sticker download.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

suspend fun StickerViewEditorActivity.completeDownload(downloadId: Ref.ObjectRef<String>) {
    completeStickerDownload(downloadId.element)
}
