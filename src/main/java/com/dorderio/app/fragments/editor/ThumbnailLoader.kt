/*
 * Applies a finished thumbnail load to a row and builds the matching request setup.
 * showLoadedThumbnail shows the thumbnail file only when a bitmap arrived and the file exists.
 * Otherwise it marks the item failed and shows a placeholder. thumbnailLoader resizes like
 * ImageResizer, applies withNoCache, and passes flips adjusted by the thumb state into the crop.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.File
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.ThumbState
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.withNoCache
import com.squareup.picasso.RequestCreator

suspend fun showLoadedThumbnail(
    position: Int,
    holder: Layers.ViewHolder,
    bitmap: Bitmap?,
    item: EditorElement,
    thumbFile: File) {
    if (position != holder.dataPosition)
        return

    if (bitmap != null && thumbnailFileExists(thumbFile)) {
        // Rechecked because the existence check above suspends, and the row can be rebound
        // meanwhile.
        if (position == holder.dataPosition)
            holder.showThumbnail(position, item, thumbFile)
    } else {
        item.thumbUrl = "failed"
        if (position == holder.dataPosition)
            holder.showImagePlaceholder(position, item)
    }
}

internal fun thumbnailLoader(holder: Layers.ViewHolder, element: EditorElement, thumbState: ThumbState, items: Layers): (Recycler<*>, RequestCreator) -> Unit = { recycler, creator ->
  val contentHeight = holder.getContentWidth().toInt().let { cW ->
    creator.resize(cW, (recycler.fragment as ScreenFragment).displaySize.y)
  }.centerInside()
  contentHeight.withNoCache()

  if (element.type != ElementType.background) {
    // Rotation is the element's cumulative rotation from the layers, adjusted by the thumb state.
    holder.createCropTransformation(
      element,
      flippedHorizontally = thumbState.adjustFlippedHorizontally(element.flippedHorizontally),
      flippedVertically = thumbState.adjustFlippedVertically(element.flippedVertically),
      angle = thumbState.adjustRotation(items.cumulativeRotation(element))
    )?.let { t -> creator.transform(t) }
  }
}
