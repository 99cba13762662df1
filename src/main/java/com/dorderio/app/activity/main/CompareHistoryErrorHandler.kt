/*
 * Reports each received throwable to the activity as editor_error, without extra data.
 */
package com.dorderio.app.activity.main

class CompareHistoryErrorHandler(
    private val activity: DesignEditorActivity
) : (Throwable) -> Unit {

    override fun invoke(t: Throwable) {
        activity.reportError("editor_error", t, null)
    }
}
