/*
 * Handles a failed design lookup by logging the id, project and page. It then passes an empty list
 * so the caller still receives a result.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.Logger2

internal class PrepareLayersOnError(
    private val id: String,
    private val activity: DesignEditorActivity,
    private val pageId: Long,
    private val callback: (List<@JvmSuppressWildcards EditorElement>) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger2.error("AppBridge.design.get('$id') failed for project ${activity.projectId} and design $pageId")
        callback(ArrayList())
    }
}
