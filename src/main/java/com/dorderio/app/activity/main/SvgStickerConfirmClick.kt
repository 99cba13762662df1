/*
 * Handles OK in the SVG confirmation dialog by picking how to add the media as a sticker.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatching
import kotlin.jvm.internal.Ref

internal class SvgStickerConfirmClick(
    private val acceptedSvgTerms: Ref.BooleanRef,
    private val media: Media,
    private val pngUrl: String?,
    private val activity: StickerViewEditorActivity
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Terms are accepted and SVG text is present, so the sticker is built from that text with
        // the PNG as thumbnail.
        if (acceptedSvgTerms.element && media.svgString != null) {
            media.thumbUrl = pngUrl
            StickerViewEditorActivity.addSvgStickerFromString(activity, media.svgString!!, media)
        } else if (acceptedSvgTerms.element) {
            activity.addSvgSticker(media)
        } else if (pngUrl != null) {
            media.svgString = null
            if (!media.paid)
                media.url = pngUrl
            media.thumbUrl = pngUrl

            StickerViewEditorActivity.addStickerFromMedia(
                activity, media, DrawableSticker.Type.ELEMENT
            )
        } else if (media.url?.endsWith("svg", true) == true) {
            media.url = media.url!!.replaceAfterLast('.', "png")
            media.thumbUrl = media.url

            activity.launchCatching(activity.lifecycleScope, ioDispatcher) { media.downloadSvgSticker(activity) }
        } else {
            StickerViewEditorActivity.addStickerFromMedia(
                activity, media, DrawableSticker.Type.ELEMENT
            )
        }
    }
}
