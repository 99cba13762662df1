package com.dorderio.app.activity.main

/**
 * Takes the editor's current page number (as text) and passes it on with the flags telling why it was asked for.
 */
internal class CurrentPageResultCallback(
    private val editor: DesignEditorActivity,
    private val fromRefreshPageInfo: Boolean,
    private val fromMoveToPage: Boolean,
    private val fromEditorLoaded: Boolean
) : (String) -> Unit {
    override fun invoke(s: String) {
        editor.onCurrentPageInput(s, fromRefreshPageInfo, fromMoveToPage, fromEditorLoaded)
    }
}
