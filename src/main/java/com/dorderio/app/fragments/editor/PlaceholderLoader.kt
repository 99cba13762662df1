/*
 * Returns a Picasso request hook that adds the holder's crop transformation, forced and unflipped,
 * for every element except backgrounds. A null transformation leaves the request unchanged.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

private fun placeholderLoader(element: EditorElement, holder: Layers.ViewHolder): (Recycler<*>, RequestCreator) -> Unit = { _, creator ->
  if (element.type != ElementType.background)
    holder.createCropTransformation(
      element,
      flippedHorizontally = false,
      flippedVertically = false,
      forceCrop = true
    )?.let { t -> creator.transform(t) }
}
