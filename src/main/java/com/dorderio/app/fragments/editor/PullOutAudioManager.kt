package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.presentations.R

/**
 * The editor's pull-out audio manager: the project's audio parts next to the audio sources to add
 * more from, all in the editor audio flow.
 */
class PullOutAudioManager : PickerPagerFragment() {

    override val screen = Screen.PULL_OUT_AUDIO_MANAGER

    override fun getLayoutRes() = R.layout.fragment_pull_out_picker

    override fun onPagesReset() {
        addPageWithTitle(Screen.AUDIO_PARTS, R.string.audio, audioPicker.button.addAudio.key)
        addPageWithTitle(Screen.DEVICE_AUDIO_PICKER, R.string.gallery, audioPicker.button.gallery.key)
        addPageWithTitle(Screen.MEDIA_SOURCE_PICKER, R.string.more, audioPicker.button.more.key)
    }

    override fun insertPage(index: Int, pagerScreen: PagerScreen, page: ScreenFragment) {
        super.insertPage(index, pagerScreen, page)

        page.args.putAll(args)
        page.args.putString("argMediaPickingFlow", MediaPickingFlow.EDITOR_AUDIO.name)
    }
}
