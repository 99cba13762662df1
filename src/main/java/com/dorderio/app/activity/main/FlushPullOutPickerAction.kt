/*
 * Closes the editor activity's pull-out screens by removing fifteen named Screen entries one by
 * one, then resets the current main screen. Only the listed screens are removed, so any screen not
 * named here stays in place.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen

object FlushPullOutPickerAction : (EditorActivity) -> Unit {
    override fun invoke(activity: EditorActivity) {
        activity.run {
            removeScreen(Screen.PULL_OUT_HISTORY)
            removeScreen(Screen.PULL_OUT_ELEMENT_PICKER)
            removeScreen(Screen.PULL_OUT_PHOTO_PICKER)
            removeScreen(Screen.PULL_OUT_TEXT_PICKER)
            removeScreen(Screen.PULL_OUT_VIDEO_PICKER)
            removeScreen(Screen.PULL_OUT_COLOR_PICKER)
            removeScreen(Screen.PULL_OUT_FONT_PICKER)
            removeScreen(Screen.PULL_OUT_TEXT_EDITOR)
            removeScreen(Screen.PULL_OUT_AI_TEXT)
            removeScreen(Screen.PULL_OUT_ANIMATIONS)
            removeScreen(Screen.PULL_OUT_PAGE_ORDER)
            removeScreen(Screen.PULL_OUT_PART_ORDER)
            removeScreen(Screen.PULL_OUT_AUDIO_MANAGER)
            removeScreen(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)
            removeScreen(Screen.PULL_OUT_PRINT_PROOF)

            resetCurrentMainScreen()
        }
    }
}
