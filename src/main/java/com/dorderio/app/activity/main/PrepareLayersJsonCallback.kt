/*
 * Parses the JSON into one EditorElement for the page and runs it through
 * DesignEditorActivity.prepareLayers in a coroutine on the activity's lifecycle scope. The
 * prepared nodes reach callback on the UI thread. Any failure other than cancellation is logged,
 * and callback then gets an empty list.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Page
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.logException
import com.dorderio.core.util.uiThread
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class PrepareLayersJsonCallback(
    private val activity: DesignEditorActivity,
    private val id: String,
    private val page: Page,
    private val callback: (List<EditorElement>) -> Unit
) : (String) -> Unit {
    override fun invoke(json: String) {
        activity.launchCoroutine(activity.lifecycleScope) {
            try {
                val element = EditorElement(JSONObject(json), activity.restrictions, page, weakRef.get(), false)
                val nodes = listOf(element)
                DesignEditorActivity.prepareLayers(this, nodes, true, activity.restrictions, element, 0) { updatedNodes ->
                    uiThread {
                        callback(updatedNodes)
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that a cancelled scope, such as one whose lifecycle
                // has ended, stops quietly instead of reporting an empty result.
                if (e is CancellationException)
                    throw e

                logException(6, e)
                uiThread { callback(emptyList()) }
            }
        }
    }
}
