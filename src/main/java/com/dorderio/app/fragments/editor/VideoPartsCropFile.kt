/*
 * Saves a frame at the part's trim start and hands it to startCropImage on the UI thread.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.uiThread

suspend fun AsyncContext<VideoParts>.loadCropFile(part: VideoPart) {
    // Requires part.file to be non-null; a null value throws here.
    val file = part.file!!

    // The original uri is tried only when extraction from the local file path yields null.
    val frameToSaveInMillis = VideoProvider.saveFrameInMillis(file.path, part.trimStartTime)
        ?: VideoProvider.saveFrameInMillis(part.originalUri!!, part.trimStartTime)

    uiThread {
        it.startCropImage(frameToSaveInMillis, part)
    }
}
