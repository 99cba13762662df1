/*
 * Applies a video-source response to the editor.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.optStringNull
import org.json.JSONArray
import org.json.JSONObject

internal class VideoSourceUpdateHandler(val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(response: JSONObject?, error: JSONArray?, tag: String?) {
        // A response with an error key is only logged, and no element is touched.
        if (response != null && response.has("error"))
            Logger2.c(Exception(response.toString()))
        else {
            // Null when there is no response or no id, so no element can match.
            val videoId = response?.optStringNull("id")
            activity.editorElements.find { it.type == ElementType.video && it.id == videoId }?.let { e: EditorElement ->
                if (response != null) {
                    e.youTubeVideo = response.optBoolean("youtube")

                    val source = response.optJSONObject("source")
                    // Takes the URL from a nested source object if there is one, otherwise from a
                    // flat source string.
                    e.url = source?.optStringNull("url") ?: response.optStringNull("source")
                    // thumb_src is tried first, then thumbnail.
                    e.thumbUrl = response.optStringNull("thumb_src") ?: response.optStringNull("thumbnail")

                    activity.launchCoroutine(activity.lifecycleScope) { updateVideoElement(e, activity) }
                }
            }

            // The layer is reloaded for any non-null id, even if no video element matched.
            videoId?.let { activity.reloadLayer(it) }
        }
    }
}
