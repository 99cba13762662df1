/*
 * Audio picker activity that sets the media picking flow to AUDIO and registers a gallery page and
 * a "more" source page. Each inserted page also receives the intent's flag that disables online
 * options.
 */
package com.dorderio.app.activity

import com.dorderio.app.Screen
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AudioPickerActivity : Hilt_AudioPickerActivity() {
    override var mediaPickingFlow: MediaPickingFlow = MediaPickingFlow.AUDIO

    override fun onPagesReset() {
        addPage(Screen.DEVICE_AUDIO_PICKER, R.string.gallery, testKey = audioPicker.button.gallery.key)
        addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, testKey = audioPicker.button.more.key)
    }

    override fun insertPage(position: Int, pagerScreen: PagerScreen, pageFragment: ScreenFragment) {
        super.insertPage(position, pagerScreen, pageFragment)

        // Runs after super so each inserted fragment carries the flag, which defaults to false
        // when the intent lacks it.
        pageFragment.ensureArguments().putBoolean("argDisableOnlineOptions", intent.getBooleanExtra("argDisableOnlineOptions", false))
    }
}
