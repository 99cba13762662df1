/*
 * Reacts to a callback about the background element. While animating, it first rebuilds the
 * background layer. A coroutine then recomputes the background's applicable actions and pushes
 * them to the UI only when remove-background availability changes. Last, it resumes a pending
 * removal aimed at "background".
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.uiThread
import kotlin.jvm.internal.Lambda

internal class SetUpEditorEventListeners36(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        val background = activity.elements.firstOrNull { it.type == ElementType.background }
        // Only the first background-type element is used. Without one, or without animation, the
        // layer rebuild is skipped.
        if (background != null && activity.isAnimating)

            activity.prepareLayers(
                "background",
                activity.backgroundLayerUpdate(
                    background
                ) {
                    evaluate(it)
                })

        background?.let { bg ->
            launchOnScope(
                activity,
                activity.lifecycleScope
            ) {
                // Each weakRef lookup returns null once the activity is gone, which ends the
                // coroutine early.
                val act = weakRef.get() ?: return@launchOnScope
                bg.updateApplicableActions(act)
                val applicableActions =
                    (weakRef.get() ?: return@launchOnScope).getApplicableActionsForElements() ?: return@launchOnScope
                // Only refresh the actions when the availability of background removal changed
                if (weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } == applicableActions.any { it.type == ElementActionType.RemoveBackground })
                    return@launchOnScope

                uiThread {
                    applyElementActions(applicableActions)
                }
            }
        }
        // Removal resumes after 500 ms only when lastJs equals "background".
        if (activity.lastJs == "background")
            activity.startBackRemovalIfPending(delayMs = 500L, lastJs = "background")
    }
}
