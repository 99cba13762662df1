/*
 * Parses the current page id returned by the editor, maps it to a 1-based page position and passes
 * that to the editor, or asks the editor again when it cannot.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException

internal class ParseCurrentPageId(
    private val editor: DesignEditorActivity,
    private val fromRefreshPageInfo: Boolean,
    private val fromMoveToPage: Boolean,
    private val fromEditorLoaded: Boolean
) : (String) -> Unit {
    override fun invoke(s: String) {
        // Surrounding whitespace is trimmed before parsing; any parse failure is logged and yields
        // a null id, and cancellation is rethrown.
        val id = try {
            s.trim().toLong()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
            null
        }

        // The result is null when the project or its page list is null, and -1 when no page
        // matches.
        var i = editor.project?.pages?.indexOfFirst { it.id == id }

        if (i == -1)
            i = null

        if (i != null)
            // A zero-based index becomes a 1-based position, so the first page (index 0) is
            // reported as 1.
            editor.onHasPage(fromRefreshPageInfo, fromMoveToPage, fromEditorLoaded, i + 1, id)
        else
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
