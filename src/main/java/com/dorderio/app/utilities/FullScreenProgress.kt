package com.dorderio.app.utilities

import com.dorderio.app.model.Event

/**
 * The app-wide full-screen progress of a long setup (TemplateAutomation: building the workspace).
 * It keeps the text last set and tells the screen showing the progress through
 * "cmdFullScreenProgressMessage" (text = the message).
 */
class FullScreenProgress {
    var message: String? = null
        private set

    fun setMessage(text: String) {
        message = text
        Event("cmdFullScreenProgressMessage", text).postDelayed(0L)
    }
}
