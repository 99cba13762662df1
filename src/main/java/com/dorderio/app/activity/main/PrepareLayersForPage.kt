/*
 * Fetches one element's JSON from the editor web view, rebuilds it as a detailed EditorElement,
 * puts it into the shared layers list in the given layer's place, and passes it to
 * prepareElementLayers. On a fetch error or an exception while building, it calls
 * checkForCompletion itself so outstanding work is still accounted for.
 */
package com.dorderio.app.activity.main

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchAsync
import org.json.JSONObject
import java.util.concurrent.CancellationException

private fun DesignEditorActivity.prepareLayersForPage(
    id: String, waiting: Array<Int?>, logPrefix: String, recursionLevel: Int, layers: MutableList<EditorElement>,
    inSelection: Boolean, callback: (List<EditorElement>) -> Unit, self: AsyncContext<DesignEditorActivity>,
    restrictions: JSONObject, layer: EditorElement
) {
    val projectId = this.projectId
    // currentPage is one-based, so page 1 reads index 0; a missing page gives null and the id
    // falls back to the page number.
    val page = project?.pages?.getOrNull(currentPage - 1)
    val pageId = page?.id ?: currentPage.toLong()

    editorWebView?.getElementJson(id, onError = {
        Logger2.logWarning("AppBridge.design.get('$id') failed for project $projectId and design $pageId")

        DesignEditorActivity.checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
    }) { json ->
        self.weakRef.get()?.launchAsync(lifecycleScope) {
            var failed = false
            try {
                val innerLayer = EditorElement(JSONObject(json), restrictions, page, weakRef.get(), false)
                innerLayer.parentId = layer.parentId
                innerLayer.parent = layer

                // For nested elements, with parentId set, the LayerOrderAll, Group and Crop
                // actions are removed; top-level elements keep them.
                if (innerLayer.parentId != null) {
                    val it = innerLayer.applicableActions.iterator()
                    while (it.hasNext()) {
                        val action = it.next()

                        when (action.type) {
                            ElementActionType.LayerOrderAll,
                            ElementActionType.Group,
                            ElementActionType.Crop -> it.remove()
                            else -> {}
                        }
                    }
                }

                // Replacing the entry at its own position keeps the list order; indexOf needs
                // layer to still be in the list.
                layers[layers.indexOf(layer)] = innerLayer

                Logger2.log("$logPrefix prepareLayers layer $id now has details")

                DesignEditorActivity.prepareElementLayers(
                    logPrefix, waiting, id, recursionLevel, layers, inSelection, callback, this, restrictions, innerLayer
                )
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                Logger2.logException(Log.ERROR, e)
                failed = true
            }

            // On failure nothing reached prepareElementLayers, so completion is checked here to
            // keep the wait from hanging.
            if (failed) // Something failed
                DesignEditorActivity.checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
        }
    }
}
