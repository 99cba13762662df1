/*
 * Fits an asset of known size onto the editor canvas once the canvas size is known. It writes
 * placement values into the shared JSON parameters and passes them to the editor web view to add
 * the asset.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import org.json.JSONObject

internal class PlaceVectorOrImageOnCanvas(
    private val activity: DesignEditorActivity,
    private val size: Size,
    private val joParams: JSONObject,
    private val isVector: Boolean,
    private val thumbSrc: String,
    private val originalSrc: String?,
    private val type: String,
    private val licenseable: Licenseable?
) : (Size) -> Unit {
    override fun invoke(canvasSize: Size) {
        val (fittedSize, offset) = DesignEditorActivity.getFittedSizeAndOffset(size, canvasSize)
        joParams.put("is_vector", isVector)
            .put("thumb_src", thumbSrc)
            .put("size", fittedSize)
            .put("position", offset)
        // With no original source, the "src" key keeps whatever value joParams already held.
        if (originalSrc != null)
            joParams.put("src", originalSrc)
        // When the activity has no web view, addAsset is not called.
        activity.editorWebView?.addAsset(PlaceVectorOrImageErrorHandler(activity), type, joParams.toString(),
            PlaceVectorOrImageSvgIdHandler(licenseable, activity, type, isVector))
    }
}
