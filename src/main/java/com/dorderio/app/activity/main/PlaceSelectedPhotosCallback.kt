/*
 * A canvas callback that ignores its canvas data, layers and page id. It places the captured photo
 * on the activity with the stored flow, canvas size, scale factor and license flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.base.runDelayed
import org.json.JSONArray
import org.json.JSONObject

class PlaceSelectedPhotosCallback(
    private val activity: DesignEditorActivity,
    private val photo: Media,
    private val flow: MediaPickingFlow,
    private val canvasSize: Size,
    private val scaleFactor: Float,
    private val justLicensed: Boolean
) : (JSONObject, JSONArray, String?) -> Unit {

    override fun invoke(_canvasData: JSONObject, _layers: JSONArray, _pageId: String?) {
        // Placement is deferred by 1000 ms instead of running inside the callback.
        runDelayed(1000L) {
            activity.placePhoto(photo, flow, canvasSize, scaleFactor, justLicensed)
        }
    }
}
