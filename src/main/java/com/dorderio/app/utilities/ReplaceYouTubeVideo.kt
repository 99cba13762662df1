package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Media
import org.json.JSONObject

/**
 * Puts [video] in the place of the YouTube video the video picker was opened for ([editorText]
 * holds its element id): the web editor's element gets the video's address as its source (GUESS:
 * the keys the editor's video answers carry, see VideoSourceUpdateHandler).
 */
fun DesignEditorActivity.replaceYouTubeVideo(video: Media) {
    val id = editorText ?: return
    val source = JSONObject().put("url", video.url)
    editorWebView?.updateElement(id, JSONObject().put("source", source).put("youtube", video.type == Media.typeYouTubeVideo).toString())
}
