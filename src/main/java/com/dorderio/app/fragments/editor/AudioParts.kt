package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.VideoPart

/**
 * The audio parts of a video project. Audio parts lead the project's part list, so the list here
 * is that leading run and its positions match project positions.
 */
class AudioParts : VideoParts() {

    override val screen = Screen.AUDIO_PARTS

    override val pickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.EDITOR_AUDIO)

    override val initialItems: List<VideoPart> get() = project.parts.filter { it.isAudio }
}
