/*
 * Builds the insertion request for an image and sends it to the editor web view. Its success and
 * error callbacks are both keyed by the upload id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import com.dorderio.core.util.logException
import com.dorderio.core.util.nameLowercase
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun DesignEditorActivity.addImageToCanvas(editor: DesignEditorActivity, joSource: JSONObject, photo: Media, joSize: JSONObject?, joPosition: JSONObject, base64UploadId: String, flow: MediaPickingFlow?) {
    try {
        // Resizing is flagged as external only for online-URL media that comes from neither listed
        // provider and whose URL lacks the listed domain.
        joSource.put(
            "external_resize",
            photo.type == Media.typeOnlineUrl && photo.provider != "sstk" &&
                    photo.provider != "photodexia" && photo.url?.contains("photodexia.com/", ignoreCase = true) != true
        )

        val params = JSONObject()
            .put("source", joSource)
            .put("size", joSize)
            .put("position", joPosition)
            .put("keep_box_size", true)

        // For this one provider, the request also carries the provider name and the license id.
        if (photo.provider == "sstk") {
            params.put("external_source", photo.provider!!)
                .put("external_id", photo.licenseId)
        }

        // Sets the reload flag while background removal is still pending.
        if (editor.backRemovalPending)
            editor.pendingWebReload = true

        editorWebView?.addAsset(AddImageErrorCallback(this, base64UploadId), BrandKitAssetType.IMAGE.nameLowercase, params.toString(),
            AddImageSuccessCallback(photo, this, flow, base64UploadId, editor))
    } catch (t: Throwable) {
        // Cancellation is rethrown rather than logged and reported.
        if (t is CancellationException) throw t
        logException(6, t)
        reportError("editor_error", t, null)
    }
}
