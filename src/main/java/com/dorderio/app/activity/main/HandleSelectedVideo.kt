/*
 * Forwards a picked video path to onMediaPicked for the editor video flow, sending null when the
 * path is null or has no local file.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.onMediaPicked
import com.dorderio.app.utilities.toLocalFile

fun DesignEditorActivity.handleSelectedVideo(path: String?) =
    onMediaPicked(
        if (path?.toLocalFile() != null)
            path
        else
            null,
        MediaPickingFlow.EDITOR_VIDEO
    )
