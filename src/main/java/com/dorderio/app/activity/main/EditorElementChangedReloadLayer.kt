/*
 * Reloads the layer whose id comes in the payload's "id" field. It does nothing when the payload
 * or id is absent, or when no layers fragment exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull
import kotlin.jvm.internal.Lambda

internal class EditorElementChangedReloadLayer(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        if (activity.layersFragment != null)
            p1?.optStringNull("id")?.let { activity.reloadLayer(it) }
    }
}
