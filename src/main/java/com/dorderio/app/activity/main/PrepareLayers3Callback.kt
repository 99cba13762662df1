/*
 * Takes already built layers and forwards them to the stored callback on the UI thread, within the
 * activity's lifecycle scope. This is the same delivery path as PrepareLayers1, as a standalone
 * callback.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.launchInLifecycle
import com.dorderio.core.util.uiThread

internal class PrepareLayers3Callback(
    private val asyncContext: AsyncContext<DesignEditorActivity>,
    private val activity: DesignEditorActivity,
    private val callback: (List<@JvmSuppressWildcards EditorElement>) -> Unit
) : (List<@JvmSuppressWildcards EditorElement>) -> Unit {
    override fun invoke(designElements: List<EditorElement>) {
        // Skips delivery when the weak reference has been cleared.
        asyncContext.weakRef.get()?.apply {
            launchInLifecycle(activity.lifecycleScope, null) {
                uiThread {
                    callback(designElements)
                }
            }
        }
    }
}
