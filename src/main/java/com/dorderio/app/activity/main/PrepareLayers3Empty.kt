/*
 * Reports no layers by passing a new empty list to the callback and ignores the activity receiver.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class PrepareLayers3Empty(
    private val callback: (List<@JvmSuppressWildcards EditorElement>) -> Unit
) : suspend DesignEditorActivity.() -> Unit {
    override suspend fun invoke(ref: DesignEditorActivity) {
        callback(ArrayList())
    }
}
