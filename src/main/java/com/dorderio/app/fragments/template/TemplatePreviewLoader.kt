/*
 * Handles a template preview load result and, on failure, tries more loads in turn. A failed load
 * is retried with the same URL and the regular modification. If that also fails and the URL starts
 * with the assets host, a fallback preview URL is tried, first through the cache-only modification
 * and then through the regular one. Before each retry and before changing the scale type, the code
 * checks that the holder still shows the same adapter position. Any success goes to
 * onPreviewLoaded with the shared resize reference, and a final failure centers the placeholder
 * inside the view.
 */
package com.dorderio.app.fragments.template

import android.graphics.Point
import android.widget.ImageView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.ServerConfig
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Ref

class TemplatePreviewLoader(
    private val position: Int,
    private val url: String?,
    private val tag: String?,
    private val modification: (Recycler<TemplateListEntry>, RequestCreator) -> Unit,
    private val resizeDimensions: Ref.ObjectRef<Point?>,
    private val format: LayoutFormat?,
    private val item: Template,
    private val templates: Templates,
    private val isShowingPages: Boolean,
    private val restrictedItem: RestrictedTemplate?,
    private val project: Project?,
    private val cacheModification: (Recycler<TemplateListEntry>, RequestCreator) -> Unit
) : (Templates.TemplateViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Templates.TemplateViewHolder, success: Boolean) {
        if (success) {
            // The first success is passed on without checking whether the holder still shows this
            // position.
            onPreviewLoaded(holder, resizeDimensions, tag, format, item, position, templates)
        } else if (holder.adapterPosition == position) {
            // Load the same URL again with the regular request before trying a fallback
            holder.loadImage(url, holder.imageView, tag, holder, modification) { retryHolder, retrySuccess ->
                if (retrySuccess) {
                    onPreviewLoaded(retryHolder, resizeDimensions, tag, format, item, position, templates)
                    return@loadImage
                }

                // Fall back to a preview URL built from the item if the failed URL matches one of AppInfo.urls
                if (retryHolder.adapterPosition == position && url?.startsWith(ServerConfig.assetsHost()) == true) {
                    val urlFallback = if (isShowingPages && restrictedItem != null)
                        // The page index is the position minus the number of non-restricted
                        // entries before it; position 5 with 2 such entries selects page 3.
                        restrictedItem.pages[position - templates.items.subList(0, position).count { it !is RestrictedTemplate }].previewUrl(
                            restrictedItem,
                            format,
                            project,
                            true
                        )
                    else
                        item.previewUrl(format, project, true)

                    // The fallback is tried first through the cache-only modification, so a cached
                    // copy can be shown without a network request.
                    retryHolder.loadImage(urlFallback, retryHolder.imageView, tag, retryHolder, cacheModification) { _holder, _success ->

                        fun default(holder: Templates.TemplateViewHolder) {
                            // The holder may have been rebound to another item while earlier loads
                            // ran.
                            if (holder.adapterPosition == position) {
                                holder.loadImage(urlFallback, holder.imageView, tag, holder, modification) { holderFallback, successFallback ->
                                    if (successFallback) {
                                        if (url != null && urlFallback != null) {
                                            // A fallback is reported only after the regular
                                            // fallback load succeeds and both URLs are non-null.
                                            NetworkErrors.reportImageFallback(holderFallback.recycler?.hostActivity, url, urlFallback)
                                        }
                                        onPreviewLoaded(holderFallback, resizeDimensions, tag, format, item, position, templates)
                                    } else if (holderFallback.adapterPosition == position) {
                                        holderFallback.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                    }
                                }
                            }
                        }

                        if (_success)
                            onPreviewLoaded(_holder, resizeDimensions, tag, format, item, position, templates)
                        else
                            default(_holder)
                    }
                    return@loadImage
                }

                // Reached when the retry fails and either the URL does not start with the assets
                // host or the holder has moved to another position.
                if (retryHolder.adapterPosition == position)
                    retryHolder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
        }
    }
}
