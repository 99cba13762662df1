/*
 * Builds design layers for the given editor elements inside the async context. It then hands the
 * resulting list to the callback on the UI thread, within the activity's lifecycle scope.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.launchInLifecycle
import com.dorderio.core.util.uiThread

internal class PrepareLayers1(
    private val elements: List<@JvmSuppressWildcards EditorElement>,
    private val inSelection: Boolean,
    private val activity: DesignEditorActivity,
    private val callback: (List<@JvmSuppressWildcards EditorElement>) -> Unit
) : suspend AsyncContext<DesignEditorActivity>.() -> Unit {
    override suspend fun invoke(context: AsyncContext<DesignEditorActivity>) {
        DesignEditorActivity.buildLayers(context, elements, inSelection, activity.designParams, null, 0) { designElements ->
            context.weakRef.get()?.apply {
                launchInLifecycle(activity.lifecycleScope, null) {
                    uiThread {
                        callback(designElements)
                    }
                }
            }
        }
    }
}
