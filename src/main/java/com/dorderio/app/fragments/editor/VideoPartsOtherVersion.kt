/*
 * Builds row holders for a list of video parts that check a part's file on the I/O dispatcher and
 * update a row only while its holder is still bound to the same position. When the file is
 * missing, the row shows an error and the file name. VideoOrImageViewHolder loads a preview sized
 * to the project resolution with the part's crop applied, from the file, from the video path at
 * its trim start, or as a placeholder. It also shows the drag-to-reorder hint once the row is
 * visible.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.applyImageSize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getIconTintColor
import com.dorderio.core.base.isDarkMode
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.ShowcaseUtils
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isScreenVisible
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

abstract class VideoParts : Fragment(), Recycler<VideoPart> {

    open inner class BaseViewHolder(itemView: View): RecyclerViewHolder<VideoPart>(itemView) {

        lateinit var titleText: TextView
        var errorView: View? = null
        var timelineView: View? = null

        /**
         * The file check runs in a UI coroutine, so binding returns at once and the result is
         * applied later.
         */
        override fun bind(item: VideoPart, position: Int) {
            item.file?.let { file ->
                launchUiNow {
                    showFileName(position, file)
                }
            }
        }

        // Flags a segment whose file is gone, as long as the holder still shows the same position
        private suspend fun showFileName(position: Int, f: File) {
            if (position == dataPosition && withContext(ioDispatcher) { f.exists().not() }) {
                errorView?.visibility = View.VISIBLE
                titleText.text = f.name
            }
        }

        fun updateTimeline(item: VideoPart) {
            itemView.onLaidOutInRecycler {
                // The marker offset is a fraction of the row width, with zero as the numerator
                // here.
                timelineView?.translationX = 0L.toFloat() / item.timelineDuration * width
            }
        }

    }

    inner class VideoOrImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
        lateinit var previewImage: ImageView

        init {
            // Once the row is laid out, a reorder showcase is requested for the laid-out view.
            itemView.onLaidOutInRecycler {
                ShowcaseUtils.show(
                    this@VideoParts,
                    ShowcaseUtils.create(this, R.string.long_press_and_drag_a_segment_to_change_the_order),
                    R.string.prefsShowcaseVideoOrder
                )
            }
        }

        override fun bind(item: VideoPart, position: Int) {
            super.bind(item, position)

            launchUiNow {
                // The file counts only if it exists on disk, checked on the I/O dispatcher.
                val existingFile = item.file?.run { if (withContext(ioDispatcher) { exists() }) this else null }

                ifBoundTo(position) {
                    // Sizes the preview to the project and applies the segment's crop
                    val modification: Recycler<VideoPart>.(RequestCreator) -> Unit = {
                        val size = item.sizeFor((this as VideoParts).project.resolution)
                        it.applyImageSize(size, this, dpToPx(12).toInt(), dpToPx(24).toInt(), false, 100)
                        item.cropTransformation(size)?.let { transformation -> it.transform(transformation) }
                    }

                    if (existingFile != null) {
                        if (item.isVideo)
                            // For a video, the preview is loaded from the part's path at its trim
                            // start time instead of from the file.
                            loadImageUrl(item.path!!, previewImage, item.trimStartTime, modification)
                        else
                            loadImageFile(existingFile, previewImage, modification)
                    } else this@VideoParts.loadImage(previewImage, null, this@launchUiNow, modification) { _ ->
                        if (dataPosition == position) {
                            val fragment = recycler?.fragment
                            // In dark mode the placeholder is tinted with the icon color, but only
                            // while the holder still shows this position.
                            if (fragment != null && fragment.isDarkMode) previewImage.setColorFilter(previewImage.getIconTintColor())
                        }
                    }

                    if (showVideoOrderHint && isVideoOrder) {
                        // The hint is checked again after 500 ms, so the list has settled and the
                        // holder may have been rebound to another row.
                        runDelayed(500L) {
                            if (showVideoOrderHint && position == dataPosition) {
                                // The wider of the visible and fully visible ranges is used, so a
                                // partly shown row still counts as on screen.
                                val firstPosition = max(firstVisiblePosition, firstCompletelyVisiblePosition)
                                val lastPosition = max(lastVisiblePosition, lastCompletelyVisiblePosition)
                                // Only hint while the segment is on screen
                                if (this@VideoParts.positionInAdapter(position) in firstPosition..lastPosition && isScreenVisible) {
                                    showVideoOrderHint = false
                                    ShowcaseUtils.show(
                                        this@VideoParts,
                                        ShowcaseUtils.create(
                                            recyclerView,
                                            R.string.long_press_and_drag_a_segment_to_change_the_order
                                        ),
                                        R.string.prefsShowcaseVideoOrder
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
