/*
 * Handles a failed current-page lookup by issuing the same "page", "current" editor call again,
 * with fresh callbacks that carry the same three flags.
 */
package com.dorderio.app.activity.main

internal class FetchCurrentPageFailure(
    private val editor: DesignEditorActivity,
    private val fromRefreshPageInfo: Boolean,
    private val fromMoveToPage: Boolean,
    private val fromEditorLoaded: Boolean
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // The throwable is not used, and nothing happens when the web view is null.
        editor.editorWebView?.callEditorMethod(
            CurrentPageCallback(editor),
            "page", "current",
            resultCallback = CurrentPageResultCallback(
                editor,
                fromRefreshPageInfo,
                fromMoveToPage,
                fromEditorLoaded
            )
        )
    }
}
