/*
 * Reports canvas size failures through reportError under "editor_error".
 */
package com.dorderio.app.activity.main

fun DesignEditorActivity.onCanvasSizeError(e: Throwable) {
    reportError("editor_error", e, null)
}
