/*
 * Loads a scheduled post's image into a recycled view holder. A blank placeholder sized from the
 * post is shown at once; the load starts after a delay. If loading fails and pinging is enabled,
 * the link is pinged, then the image is reloaded or the earlier drawable put back.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.BorderTransformation
import com.dorderio.app.utilities.createBlankDrawable
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.utilities.scaleToFit
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.core.util.withNoCache
import com.dorderio.core.util.withNoCacheIfInvalidated
import java.lang.ref.WeakReference

internal class LoadImageTask(
    private val item: ScheduledPost,
    private val schedule: Schedule,
    private val holder: Schedule.ViewHolder,
    private val delay: Long,
    private val position: Int,
    private val shouldIgnoreCache: Boolean,
    private val pingOnFailure: Boolean
) : () -> Unit {
    override fun invoke() {
        val yetToBeResized = item.size
        // No size on the post means no target size and no placeholder; the image then uses the
        // default recycler sizing.
        val targetSize = if (yetToBeResized == null) null else
            schedule.scaleToFit(Size(yetToBeResized.currentWidth, yetToBeResized.currentHeight),
                width = dpToPx(104).toInt()
            )
        val placeholder = targetSize?.let { createBlankDrawable(schedule.context, it, null) }
        if (placeholder != null)
            holder.image.setImageDrawable(placeholder)

        // The holder may be rebound while waiting, so the load runs only if it still shows this
        // position and its fragment is alive.
        runDelayed(delay) {
            if (
                holder.dataPosition == position &&
                holder.recycler?.fragment?.isAlive == true
            ) {
                holder.loadImageUrlFrom(item.link, holder.image, holder, {
                    // Cache bypass is forced when asked; otherwise withNoCacheIfInvalidated
                    // decides by the link.
                    if (shouldIgnoreCache)
                        it.withNoCache()
                    else
                        it.withNoCacheIfInvalidated(item.link)

                    // An exact resize needs both dimensions above zero; a scaled size of 0 height
                    // falls back to default sizing.
                    if (targetSize != null && targetSize.currentWidth > 0 && targetSize.currentHeight > 0)
                        it.resizeTo(targetSize.currentWidth, targetSize.currentHeight)
                            .withBrokenImageFallback(placeholder, !pingOnFailure)
                    else
                        it.resizeForRecyclerWithDefaults(this, dpToPx(104).toInt())

                    // Every load ends with a border transformation of 6dp.
                    it.transform(BorderTransformation(dpToPx(6).toInt()))
                }, { success ->
                    if (!success && pingOnFailure) {
                        // Checked again because the load finishes asynchronously and the holder
                        // may have been reused by then.
                        if (recycler?.fragment?.isAlive != true || dataPosition != position)
                            return@loadImageUrlFrom

                        // Show the placeholder while pinging the link, keeping the current image to restore if that fails
                        val oldDrawable = WeakReference(image.drawable)
                        image.setImageDrawable(placeholder)

                        // The first lambda keeps the ping going only while the holder is alive and
                        // on the same position; 45 is passed as given.
                        pingForLinkThatIsGeneratingWithCallback(item.link, this, 45, { h1, _ ->
                            h1.recycler?.fragment?.isAlive == true && h1.dataPosition == position
                        }) { h1, success ->
                            if (success && h1.dataPosition == position)
                                h1.loadImage(position, item)
                            else if (h1.dataPosition == position)
                                // The weak reference may be cleared by then, in which case the
                                // placeholder stays.
                                oldDrawable.get()?.let { drawable -> h1.image.setImageDrawable(drawable) }
                        }
                    }
                })
            }
        }
    }
}
