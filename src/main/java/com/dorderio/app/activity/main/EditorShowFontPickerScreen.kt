/*
 * Opens the screen as the editor's pull-out, then posts an event that sets the nested scrolling
 * lock flag after a delay of 200.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment

class EditorShowFontPickerScreen(private val screen: ScreenFragment) :
    (EditorActivity) -> Unit {
    override
    fun invoke(it: EditorActivity) {
        it.showPullOut(screen)
        Event("cmdToggleNestedScrollingLock", flag = true).postDelayed(200)
    }
}
