/*
 * Loads a video cell's thumbnail, resized to the item's stored size when both sides are positive
 * and to recycler defaults otherwise. A successful load saves the drawable's intrinsic size on the
 * item and clears its generating flag. A failed load of a still-generating item, while the holder
 * still shows this position, polls the thumbnail link and reloads it once polling reports success.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingWithCallback
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.squareup.picasso.RequestCreator

private class VideoViewHolderBind(
    private val holder: BrandKitVideos.VideoViewHolder,
    private val videos: BrandKitVideos,
    private val item: BrandKitFile,
    private val horizontalPadding: Int,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        // The bound file, named here so the holder's own item (the callbacks run on the holder) does not hide it.
        val item = this.item
        // Shared by the first load and the reload after polling, so both requests are sized the
        // same way; an item without a size counts as 0 by 0 and gets the defaults.
        val modification: (Recycler<BrandKitFile>, RequestCreator) -> Unit = { recycler, requestCreator ->
            with(item.size ?: Size(0, 0)) {
                // Only a known positive width and height allow resizing to the item's own
                // proportions.
                if (currentWidth > 0 && currentHeight > 0)
                    requestCreator.fitSize(this, recycler, horizontalPadding)
                else
                    requestCreator.resizeForRecyclerWithDefaults(recycler, horizontalPadding)
            }
        }

        holder.loadImageUrl(
            if (item in videos.failedItems) {
                // Items already in failedItems are loaded with a null url rather than their
                // thumbnail link.
                null
            } else
                item.thumbnailUrl(),
            holder.thumbView,
            holder,
            modification
        ) { _, loaded -> with(holder) {
            if (loaded) {
                // Saving the decoded size lets the next bind of this item take the fitSize branch.
                val size = Size(thumbView.drawable.intrinsicWidth, thumbView.drawable.intrinsicHeight)
                item.size = size
                item.generating = false
            } else if (item.generating && position == dataPosition && !videos.failedItems.contains(item)) {
                // Polling goes on only while the recycler's fragment is alive and the holder still
                // shows this position, so a recycled or closed cell stops it.
                pingForLinkThatIsGeneratingWithCallback(item.thumbnailUrl(), this, 45, keepPinging = { _ -> val check = this
                    val recycler = check.recycler

                    if (recycler?.fragment?.isAlive() == true && position == check.dataPosition) {
                        true
                    } else {
                        false
                    }
                }) { loaded2 ->
                    item.generating = false

                    // The holder may have been rebound during polling, so the position is checked
                    // again before reloading.
                    if (position == dataPosition && loaded2) {
                        recycler?.loadImage(item.thumbnailUrl(), thumbView, this, modification) { _, loaded3 ->
                            if (loaded3) {
                                val size = Size(thumbView.drawable.intrinsicWidth, thumbView.drawable.intrinsicHeight)
                                item.size = size
                                item.generating = false
                            }
                        }
                    }

                }
            }
        } }
    }
}

/** A video cell's thumbnail load (sized to the item, polling while it is generating), run once the cell is laid out. */
fun BrandKitVideos.loadThumbnail(holder: BrandKitVideos.VideoViewHolder, item: BrandKitFile, horizontalPadding: Int, position: Int) =
    VideoViewHolderBind(holder, this, item, horizontalPadding, position)()
