/*
 * Handles a failure by posting cmdShowColors with an empty color list, without delay, and
 * reporting the throwable as editor_error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class ShowColorsErrorAction(private val activity: DesignEditorActivity) : ((Throwable) -> Unit) {
    override fun invoke(e: Throwable) {
        Event("cmdShowColors", payload = ArrayList<Int>()).postDelayed(0L)
        activity.reportError("editor_error", e, null)
    }
}
