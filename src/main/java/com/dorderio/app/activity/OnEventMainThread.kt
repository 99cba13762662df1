/*
 * Handles an MLS result event. It stores the result's images on the activity and moves off page 0.
 * When the result id differs from the stored one, it records the id and key and fills the
 * placeholders. It then writes the image list as JSON into every fragment's arguments and has each
 * screen reselected.
 */
package com.dorderio.app.activity

import androidx.core.util.forEach
import com.dorderio.app.model.Event
import com.dorderio.app.model.MlsResult
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.putJson
import com.dorderio.core.util.uiThread

internal suspend fun handleMlsResultEvent(event: Event, context: AsyncContext<TemplateAutomationActivity>) {
    val result = event.obj as MlsResult
    // An empty image list becomes null, which later removes the fragment argument.
    val mlsImages = result.images.takeIf { it.isNotEmpty() }

    // Every access re-reads the weak reference, so these steps silently do nothing once the
    // activity is gone.
    context.weakRef.get()?.mlsImages = mlsImages

    context.uiThread { it.onEventMainThreadResume() }

    // A repeated event with the same id updates only the images and page.
    if (result.id != context.weakRef.get()?.mlsResultId) {
        context.weakRef.get()?.mlsResultId = result.id
        context.weakRef.get()?.mlsResultKey = result.url
        context.weakRef.get()?.fillPlaceholderValues(result)

        context.weakRef.get()?.fragments?.forEach { _, screenFragment ->
            if (mlsImages != null)
                screenFragment.ensureArguments().putJson("argMlsImages", mlsImages, token = MlsResultListTypeToken())
            else
                screenFragment.ensureArguments().remove("argMlsImages")
        }

        context.uiThread { it.onEventMainThreadScreens() }
    }
}
