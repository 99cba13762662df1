package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.ThumbState
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.withNoCache
import com.squareup.picasso.RequestCreator

/**
 * Resizes to content width by display height, fitted inside, skipping the cache so edits show.
 */
private fun thumbnailLoader(holder: Layers.ViewHolder, element: EditorElement, thumbState: ThumbState, items: Layers): (Recycler<*>, RequestCreator) -> Unit = { recycler, creator ->
  val contentHeight = holder.contentWidth.toInt().let { cW ->
    creator.resize(cW, (recycler.fragment as ScreenFragment).displaySize.y)
  }.centerInside()
  contentHeight.withNoCache()

  if (element.type != ElementType.background) {
    // Flip and rotation pass through thumbState, which may already have them applied; backgrounds
    // are not cropped.
    holder.createCropTransformation(
      element,
      horizontalFlip = thumbState.adjustFlippedHorizontally(element.flippedHorizontally),
      verticalFlip = thumbState.adjustFlippedVertically(element.flippedVertically),
      degrees = thumbState.adjustRotation(items.cumulativeRotation(element))
    )?.let { t -> creator.transform(t) }
  }
}
