package com.dorderio.app.utilities.editor

import com.dorderio.app.model.Media
import kotlin.jvm.internal.Ref

/**
 * Decreases [waiting]
 */
fun releaseDeviceVideo(video: Media, waiting: Ref.IntRef) {
    // The counter is decremented only after processVideo returns, so a throw there leaves it
    // unchanged.
    EditorFeatures.processVideo(video)

    // The counter is guarded by the shared gallery lock
    synchronized(GalleryLock) {
        waiting.element--
    }
}
