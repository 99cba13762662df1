package com.dorderio.app.activity.main

/**
 * Error handler of the editor's answer about its current page.
 */
internal class CurrentPageCallback(private val editor: DesignEditorActivity) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        editor.onCurrentPageError(t)
    }
}
