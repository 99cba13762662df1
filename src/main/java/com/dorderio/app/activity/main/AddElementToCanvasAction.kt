/*
 * Places a library element on the editor canvas once the canvas size is known. The element's
 * provider and flags pick the route: a sticker, an SVG or raster icon, or a licensed photo. A paid
 * element may instead be parked on the activity as a deferred event while a save runs. Stickers go
 * straight to the editor web view, and icons and photos go through the shared placement helpers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.util.nameLowercase
import org.json.JSONObject

/**
 * Invoked with the current canvas size. event is what gets stored if the element is deferred, and
 * a non-null previouslyDeferredEvent rules deferral out.
 */
internal class AddElementToCanvasAction(private val element: EditorElement, private val activity: DesignEditorActivity, private val previouslyDeferredEvent: Event?, private val event: Event) : ((Size) -> Unit) {
    override fun invoke(canvasSize: Size) {
        // Deferral needs all three conditions: a paid element, no pending background-removal jobs
        // and no earlier deferred event. If any one fails, the element is placed right away.
        if (element.paid && activity.backgroundRemovalJobs.isEmpty() && previouslyDeferredEvent == null) {
            activity.run {
                deferredEvent = event
                performSaveAction(DesignEditorActivity.ActionOnSave.DEFER_EVENT, false)
            }
        } else {
            when (element.provider) {
                // A null provider is handled the same way as noun_project.
                null, "noun_project" -> {
                    when {
                        // An element whose url equals its id is added as a sticker by id. Its size
                        // must be non-null here or the !! throws, and it is fitted at 0.65 of the
                        // canvas.
                        element.url == element.id -> {
                            val sizeAndOffset = DesignEditorActivity.getFittedSizeAndOffset(element.size!!, canvasSize, 0.65f)
                            val size = sizeAndOffset.first
                            val position = sizeAndOffset.second

                            activity.editorWebView?.evaluate(
                                AddStickerToCanvasLayerAdded(activity),
                                "sticker",
                                JSONObject()
                                    .put("sticker_id", element.id)
                                    .put("size", size)
                                    .put("position", position)
                                    .put("thumb_src", element.thumbUrl)
                                    .toString(),
                                AddStickerToCanvasError(activity)
                            )
                        }
                        // Clean icons become SVGs loaded from element.url at 0.75 of the canvas,
                        // while other icons are placed as images from the thumbnail alone. If size
                        // is null and url differs from id, no branch matches and nothing is
                        // placed.
                        element.cleanIcon && element.size != null -> placeVectorOrImageOnCanvas(
                            activity = activity,
                            fromType = BrandKitAssetType.ICON.nameLowercase,
                            isSvg = true,
                            thumbUrl = element.thumbUrl!!,
                            activeBrandKitSize = fitSize(element.size!!, canvasSize, maxFittingSize = 0.75f),
                            url = element.url
                        )
                        element.size != null -> placeVectorOrImageOnCanvas(
                            activity = activity,
                            fromType = BrandKitAssetType.ICON.nameLowercase,
                            isSvg = false,
                            thumbUrl = element.thumbUrl!!,
                            activeBrandKitSize = fitSize(element.size!!, canvasSize, maxFittingSize = 0.75f),
                        )
                    }
                }
                else -> {
                    // This check short-circuits. Elements outside the subscription always proceed,
                    // and included ones proceed only when showLicensePaymentIfNeeded returns
                    // false.
                    if (!element.includedInSubscription || !activity.showLicensePaymentIfNeeded()) {
                        element.willReplaceSvgId = activity.svgIdToReplace
                        activity.sendImagesData(element)
                        val client = httpClient
                        val jsParams = JSONObject()

                        // Only sstk elements get the external source fields and keep_box_size. For
                        // other providers jsParams stays empty.
                        if (element.provider == "sstk") {
                            jsParams
                                .put("external_source", element.provider!!)
                                .put("external_id", element.licenseId)
                                .put("keep_box_size", true)
                        }

                        if (element.isVector && element.cleanIcon) {
                            placeVectorOrImageOnCanvas(
                                activity = activity,
                                fromType = BrandKitAssetType.ICON.nameLowercase,
                                isSvg = true,
                                thumbUrl = element.thumbUrl!!,
                                activeBrandKitSize = fitSize(element.size!!, canvasSize, maxFittingSize = 0.75f),
                                url = element.url,
                                styleParams = jsParams,
                                element = element
                            )
                        } else {
                            // Elements that are not both vector and clean are wrapped as an
                            // online-url Media that carries the element's license data, then
                            // placed with no picking flow.
                            val media = Media(Media.typeOnlineUrl)
                            media.copyLicenseDataFrom(element)
                            placeSelectedPhotos(
                                activity = activity,
                                media = media,
                                flow = null,
                                canvasSize = canvasSize
                            )
                        }
                    }
                }
            }
        }
    }
}
