/*
 * Handles a callback carrying an element id and an optional source URL, but only if some image
 * element exists. A coroutine writes the URL onto the matching element, along with a thumbnail URL
 * for web URLs. It then recomputes that element's actions and refreshes the action list only when
 * remove-background availability changes. Separately, a pending removal for this id is resumed.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.replaceImageSubPath as toThumbUrl
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchOnScope
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.uiThread
import kotlin.jvm.internal.Lambda

internal class SetUpEditorEventListeners38(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        val id = p1?.optStringNull("id")
        if (activity.elements.any { it.type == ElementType.image })
            launchOnScope(
                activity,
                activity.lifecycleScope
            ) {
                val elements = weakRef.get()?.elements ?: return@launchOnScope
                // A missing source or url, or no element with this id, skips the update, but
                // actions are still recomputed below.
                p1?.optJSONObject("source")?.optStringNull("url")?.let { url ->
                    elements.find { it.id == id }?.let { element ->
                        element.url = url
                        // Non-web URLs leave the element's existing thumbUrl untouched.
                        if (url.isWebUrl())
                            element.thumbUrl = url.toThumbUrl("/thumb/")
                        element.updateApplicableActions(weakRef.get() ?: return@launchOnScope)
                    }
                }

                // Actions are computed over the elements list captured at the start of this
                // coroutine.
                val applicableActions = (weakRef.get() ?: return@launchOnScope).getApplicableActionsForElements(elements) ?: return@launchOnScope
                // Only refresh the actions when the availability of background removal changed
                if (weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } == applicableActions.any { it.type == ElementActionType.RemoveBackground })
                    return@launchOnScope

                uiThread {
                    applyElementActions(applicableActions)
                }
            }

        // Removal resumes after 500 ms only when lastJs equals this payload's id.
        if (activity.lastJs == id)
            activity.startBackRemovalIfPending(delayMs = 500L, lastJs = id)
    }
}
