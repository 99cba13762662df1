/*
 * Reports current-page failures through reportError under "editor_error".
 */
package com.dorderio.app.activity.main

fun DesignEditorActivity.onCurrentPageError(t: Throwable) {
    reportError("editor_error", t, null)
}
