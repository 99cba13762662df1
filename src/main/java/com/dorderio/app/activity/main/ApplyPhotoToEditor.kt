package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.httpClient
import okhttp3.OkHttpClient
import org.json.JSONObject

internal fun DesignEditorActivity.applyPhotoToEditor(
    flow: MediaPickingFlow,
    media: Media,
    base64: String,
    justLicensed: Boolean,
    base64UploadId: String
) {
    val client: OkHttpClient = httpClient
    // A background takes the image directly, anything else gets it as a source that keeps its box size
    val joParams = if (flow == MediaPickingFlow.EDITOR_BACKGROUND || media.willReplaceSvgId == "background") {
        JSONObject()
            .put("base_64", base64)
    } else {
        JSONObject()
            .put(
                "source",
                JSONObject()
                    .put("base_64", base64)
            )
            .put("keep_box_size", true)
    }

    // The upload id is passed on so setImage can match the result to its entry in activeUploads.
    setImage(media, flow, justLicensed, base64UploadId, joParams)
}
