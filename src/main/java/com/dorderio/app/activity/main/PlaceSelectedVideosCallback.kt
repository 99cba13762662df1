/*
 * A canvas callback that ignores its arguments and places the captured video through the
 * activity's placeMedia.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import org.json.JSONArray
import org.json.JSONObject

class PlaceSelectedVideosCallback(
    private val activity: DesignEditorActivity,
    private val video: Media,
    private val flow: MediaPickingFlow,
    private val canvasSize: Size,
    private val justLicensed: Boolean
) : (JSONObject, JSONArray, String?) -> Unit {

    override fun invoke(_canvasData: JSONObject, _layers: JSONArray, _pageId: String?) {
        // Runs at once, unlike the photo callback's one-second delay, and passes no scale factor.
        activity.placeMedia(video, flow, canvasSize)
    }
}
