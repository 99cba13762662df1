/*
 * Loads a template's preview image into a list row and, once a preview has loaded, either records
 * its size or queues the previews of later rows. TemplateViewHolderLoadPreview runs as a
 * no-argument function: it picks the preview URL, either a page of a restricted template or the
 * item's own, and passes it to the holder's loadImage. With it go a TemplateModification listener,
 * a TemplateCacheModification callback and a TemplatePreviewLoader that share one size reference.
 * onPreviewLoaded reads that size, and the list's preloadQueued flag limits how often it starts
 * preloading.
 */
package com.dorderio.app.fragments.template

import android.graphics.Point
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.Template
import com.dorderio.core.util.debugLog
import com.dorderio.core.util.isShowing
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.takeIfNotEmpty
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref

internal class TemplateViewHolderLoadPreview(
    private val holder: Templates.TemplateViewHolder,
    private val templates: Templates,
    private val restrictedItem: RestrictedTemplate?,
    private val position: Int,
    private val format: LayoutFormat?,
    private val item: Template
) : Function0<Unit> {
    /**
     * FIT_CENTER is set on every run, so the row never keeps whatever scale type it held before.
     */
    override fun invoke() {
        holder.image.scaleType = ImageView.ScaleType.FIT_CENTER

        val project = templates.project
        val isInEditor = templates.isInEditor()
        val tag = templates.picassoTag

        // Starts out empty and is handed to both the listener and TemplatePreviewLoader, so they
        // share one size holder.
        val size = Ref.ObjectRef<Point?>()

        val imageLoadListener = TemplateModification(item, size)
        val imageLoadCallback = TemplateCacheModification(imageLoadListener)

        val preview = if (isInEditor && restrictedItem != null) {
            // Page index skips the non-restricted items listed before this one
            val indexPresentableTemplate = position - templates.items.subList(0, position).count { it !is RestrictedTemplate }
            restrictedItem.pages[indexPresentableTemplate].previewUrl(restrictedItem, format, project)
        } else item.previewUrl(format, project)

        holder.run {
            loadImage(
                preview,
                image,
                tag,
                this,
                imageLoadCallback,
                TemplatePreviewLoader(
                    position,
                    preview,
                    tag,
                    imageLoadListener,
                    size,
                    format,
                    this@TemplateViewHolderLoadPreview.item,
                    templates,
                    isInEditor,
                    restrictedItem,
                    project,
                    imageLoadCallback
                )
            )
        }
    }
}

/**
 * Records the natural size of a freshly loaded preview, or else queues the previews of the following items
 * into the offline cache once the last visible item has been reached.
 */
internal fun onPreviewLoaded(
    holder: Templates.TemplateViewHolder,
    size: Ref.ObjectRef<Point?>,
    url: String?,
    format: LayoutFormat?,
    item: Template,
    position: Int,
    templates: Templates
) {
    // Nothing happens until a size has been stored in the shared reference.
    val point = size.element ?: return
    debugLog("Finished image load $url")

    // The drawable's intrinsic size is stored only when there is no layout format and the item has
    // no size yet. If the holder still shows this position, the row is refreshed and the method
    // returns before any preloading.
    if (format == null && item.size == null) {
        item.size = Size(holder.image.drawable.intrinsicWidth, holder.image.drawable.intrinsicHeight)
        if (position == holder.currentPosition()) {
            holder.recycler?.refreshItem(position)
            return
        }
    }

    val recycler = holder.recycler as? Templates ?: return
    val width = point.x
    // A height of 0 lets Picasso's resize keep the aspect ratio, so only the width is fixed when
    // the list scales by width.
    val height = if (templates.scalesByWidth()) 0 else point.y
    // An empty picassoTag gives a null preload tag, which stops preloading on the next line.
    val preloadTag = recycler.picassoTag.takeIfNotEmpty()?.let { it + "_PRELOAD_QUEUE" }

    // Preloading only starts from a row at or past the data position of the last visible row.
    if (preloadTag == null || position < recycler.dataPosition(recycler.lastVisibleLayoutPosition())) return

    // The flag is checked and set under the list's lock, so only the first caller to reach this
    // point queues previews; nothing here clears it.
    val alreadyPreloading = synchronized(recycler) {
        if (recycler.preloadQueued) true
        else {
            recycler.preloadQueued = true
            false
        }
    }

    if (!alreadyPreloading) {
        // drop(position + 1) starts at the next item, so index i maps to position + i + 1; for
        // example, position 4 with i 0 gives 5.
        recycler.items.drop(position + 1).forEachIndexed { i, nextItem ->
            var nextFormat = if (recycler.showsAllFormats()) null else recycler.layoutFormat
            if (nextFormat == null) {
                nextFormat = (nextItem as? Template)?.let { template ->
                    recycler.formats.firstOrNull { it.id == template.formatId }
                } ?: recycler.layoutFormat
            }

            val product = (nextItem as? RestrictedTemplate)?.printProduct
            val nextPosition = i + position + 1

            val nextUrl = if (recycler.isInEditor() && nextItem is RestrictedTemplate) {
                val presentableIndex = nextPosition - recycler.items.subList(0, nextPosition).count { it !is RestrictedTemplate }
                nextItem.pages[presentableIndex].previewUrl(nextItem, nextFormat, recycler.project)
            } else (nextItem as? Template)?.previewUrl(nextFormat, recycler.project)

            if (nextUrl != null) {
                val target = PreloadTarget(recycler, nextItem, nextUrl, width, height, preloadTag, nextPosition, nextFormat, product)
                // The target is kept in preloadTargets under its URL, so a later item with the
                // same URL replaces the entry.
                recycler.preloadTargets[nextUrl] = target
                val request = picassoRequest(nextUrl, Picasso.Priority.LOW)
                product?.transformRequest(request, thumb = true)
                // Each preview is resized to the loaded size, centered inside and tagged with the
                // preload tag. Under NetworkPolicy.OFFLINE it is served only from Picasso's cache.
                request.resize(width, height).centerInside().networkPolicy(NetworkPolicy.OFFLINE).tag(preloadTag).into(target)
            }
        }
    }

    // Loading resumes only while the list is user visible, showing and its RecyclerView is idle;
    // otherwise it is paused.
    if (recycler.isUserVisible && recycler.isShowing() && recycler.recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
        recycler.resumeImageLoading(true)
    } else {
        recycler.pauseImageLoading(true)
    }
}
