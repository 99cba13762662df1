package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoProject

/**
 * A host (the video editor's activity) that holds the video project being edited, so the part
 * lists shown in it work on the same project instance.
 */
interface VideoProjectProvider {
    val videoProject: VideoProject?
}
