/*
 * Success handler for an image insertion. It receives the new layer id, records it on the media,
 * then picks one follow-up from the media's upload, subscription and payment state. Finally it
 * registers the layer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.core.util.logd

class AddImageSuccessCallback(
    private val photo: Media, private val activity: DesignEditorActivity,
    private val flow: MediaPickingFlow?, private val base64UploadId: String, private val editor: DesignEditorActivity
) : (String) -> Unit {
    override fun invoke(untrimmedId: String) {
        // The id can arrive wrapped in quote characters, which are stripped from both ends.
        val layerId = untrimmedId.trim('"')
        val photo2 = photo
        photo2.willReplaceSvgId = layerId
        logd("Added image: $layerId (not trimmed: $untrimmedId) ${photo2.paid} ${photo2.priceCodeOrCredits} ${photo2.purchaseJson != null}")
        // Branches are tested in order, so a subscription item with purchase data never reaches
        // the paid branch. The last branch runs only for non-uploadable media that matched neither
        // purchase branch.
        when {
            photo2.isUploadable() -> {
                activity.uploadPhoto(flow ?: MediaPickingFlow.EDITOR_IMAGE, photo2)
                activity.updateEditorActions()
                activity.activeUploads.remove(base64UploadId)
            }
            photo2.includedInSubscription && photo2.purchaseJson != null -> {
                activity.listenForImageToLayoutBoxConversion(photo2, "image")
                activity.obtainLicenseAndPlaceOnCanvas(photo2, flow, purchaseIfNeeded = true)
            }
            photo2.paid && photo2.purchaseJson != null -> {
                activity.listenForImageToLayoutBoxConversion(photo2, "image")
                activity.cacheImageData(photo2, layerId, useIdAsCacheRemainder = true)
                editor.showLicensePaymentIfNeeded()
            }
            !photo2.isUploadable() -> {
                editor.startBackRemovalIfPending(delay = 2000, toLayerId = layerId)
            }
        }
        activity.addLayers(layerId)
    }
}
