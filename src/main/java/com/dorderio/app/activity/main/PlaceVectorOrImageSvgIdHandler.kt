/*
 * Handles the svg id returned after placing a vector or image. It records the id on the
 * licenseable and starts licensing or payment when a purchase exists. It then adds layers for the
 * id and, for vectors, selects the new element once the create-content request answers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable

class PlaceVectorOrImageSvgIdHandler(
    private val licenseable: Licenseable?,
    private val activity: DesignEditorActivity,
    private val type: String,
    private val isVector: Boolean
) : (String) -> Unit {

    override fun invoke(s: String) {

        // Strips surrounding double quotes only at the ends, so a quoted abc becomes abc.
        val svgId = s.trim('"')

        licenseable?.willReplaceSvgId = svgId

        // The subscription case is checked first, so an item that is both paid and included takes
        // this branch. A null licenseable or a missing purchaseJson skips both branches.
        if (licenseable?.includedInSubscription == true && licenseable.purchaseJson != null) {
            activity.listenForImageToLayoutBoxConversion(licenseable, type)
            activity.obtainLicenseAndPlaceOnCanvas(licenseable)
        } else if (licenseable?.paid == true && licenseable.purchaseJson != null) {
            activity.listenForImageToLayoutBoxConversion(licenseable, type)
            activity.cacheImageData(licenseable, svgId, false)
            activity.showLicensePaymentIfNeeded()
        }

        // Layers are added for every id, whether or not a licensing branch ran.
        activity.addLayers(svgId)

        if (isVector) {
            activity.eventBus?.request("design.$type.create.content") { _, _, _ ->
                activity.deselectAll()
                activity.editorWebView?.runElementAction(svgId, "select")
            }
        }
    }
}
