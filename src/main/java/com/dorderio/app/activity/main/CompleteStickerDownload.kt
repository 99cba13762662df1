package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showFailureMessage
import kotlin.jvm.internal.Ref

/**
 * Failure path: shows the failure message, then still reports completion for this download id.
 */
fun StickerViewEditorActivity.completeStickerDownload(downloadId: Ref.ObjectRef<String>) {
    showFailureMessage(this)
    completeStickerDownload(downloadId.element)
}
