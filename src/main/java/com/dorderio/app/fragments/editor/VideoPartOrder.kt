package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The horizontal timeline of a video project's parts, using the video order row layouts.
 */
class VideoPartOrder : VideoParts() {

    override val screen = Screen.VIDEO_PART_ORDER

    override val isVideoOrder get() = true
}
