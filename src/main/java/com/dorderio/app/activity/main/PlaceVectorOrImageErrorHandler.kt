/*
 * Logs the stack trace of any error it receives to the activity as an editor_error event.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.stackTraceString

class PlaceVectorOrImageErrorHandler(private val activity: DesignEditorActivity) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        activity.logEvent("editor_error", e.stackTraceString, null)
    }
}
