package com.dorderio.app.fragments.template

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * A preview of a later list item put into the image caches ahead of scrolling ([onPreviewLoaded]'s
 * preload queue). Once loaded, an item without a format records the preview's size; either way the
 * target leaves [Templates.preloadTargets], which only keeps it from being collected.
 */
internal class PreloadTarget(
    private val templates: Templates,
    private val item: TemplateListEntry,
    private val url: String,
    @Suppress("UNUSED_PARAMETER") width: Int,
    @Suppress("UNUSED_PARAMETER") height: Int,
    @Suppress("UNUSED_PARAMETER") tag: String,
    @Suppress("UNUSED_PARAMETER") position: Int,
    private val format: LayoutFormat?,
    @Suppress("UNUSED_PARAMETER") product: PrintProduct?
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        if (format == null && item is Template && item.size == null)
            item.size = Size(bitmap.width, bitmap.height)
        templates.preloadTargets.remove(url)
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        templates.preloadTargets.remove(url)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
