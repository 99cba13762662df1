/*
 * Binds an editor element's thumbnail into a layer row. It first loads cache state off the main
 * thread, then picks one path from the thumbnail value. Cached files are shown directly, URLs and
 * file paths go to the recycler's image loader, and other non-null strings are decoded as base64
 * image data on the IO dispatcher. Backgrounds without a thumbnail show their fill colour and a
 * label. After each suspension the code compares holder.dataPosition with position, because the
 * recycled holder may have been rebound in the meantime.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RelativeLayout
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.getLuminance
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.logDebug
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import com.dorderio.core.util.applyTextColor
import com.dorderio.core.util.setImageColor
import com.dorderio.core.util.setTextResource

private suspend fun CoroutineScope.bindImage(position: Int, holder: Layers.ViewHolder, element: EditorElement, thumbnail: String?, items: Layers) {
  // Returns the cache file and a fromCache flag. When the flag is set, the file is shown as is.
  // Otherwise the same file is handed to decodeThumbnail as the PNG write target.
  val (file, fromCache) = withContext(ioDispatcher) {
    loadThumbnailState(element)
  }

  // During the IO step the holder may have been rebound to another row, and binding now would put
  // this element's image on the wrong row.
  if (position != holder.dataPosition) return

  if (fromCache) {
    holder.showThumbnail(position, element, file)
  } else {
    // This literal value gets a transparent drawable, and fetching is left to
    // requestThumbnailIfNeeded.
    if (thumbnail == "<data>") {
      holder.imageView.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
      holder.requestThumbnailIfNeeded(position, element)
    } else if (element.type == ElementType.background && thumbnail == null) {
      // A background with no thumbnail has its box aligned to the bottom of llButtons.
      // requestLayout applies the new rule, and the view is tinted with the parsed fill colour
      // when parsing succeeds.
      holder.boxLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.llButtons)
      holder.box.requestLayout()
      val color = parseColorOrNull(6, element.fillColor)

      if (color != null)
        setImageColor(color, holder.imageView)

      holder.errorText.setTextResource(R.string.background)
      // Luminance below 0.1 gives white text, otherwise black; white when the colour cannot be
      // parsed.
      holder.errorText.applyTextColor(color?.let { if (getLuminance(it) < 0.1) Color.WHITE else Color.BLACK } ?: Color.WHITE)
      holder.errorText.visibility = View.VISIBLE

      // Any pending load for this view is cancelled before the drawable is cleared, and alpha is
      // reset to full for the colour fill.
      items.cancelImage(holder.imageView)
      holder.imageView.setImageDrawable(null)
      holder.imageView.alpha = 1f
    } else if (thumbnail != null && (isUrl(thumbnail) || thumbnail.startsWith("file:") || thumbnail.startsWith('/'))) {
      // Web URLs and local file paths go through the recycler's image loader
      holder.imageView.alpha = items.multipliedOpacity(element)
      // The current coroutine scope is passed along with two callbacks built for this position and
      // element, and alpha comes from the layer's multiplied opacity.
      items.loadImageWithCallback(thumbnail, holder.imageView, null, this,
        thumbnailLoader(holder, element, element.thumbState, items),
        ThumbnailRequester(position, holder, element)
      )
    } else if (thumbnail != null) {
      // Any other non-null string is treated as a data URI. The view is cleared, alpha is set
      // through thumbState's adjustment of the layer opacity, and decoding runs on ioDispatcher.
      logDebug("Decoding thumbnail")

      items.cancelImage(holder.imageView)
      holder.imageView.setImageDrawable(null)
      holder.imageView.alpha = element.thumbState.adjustAlpha(items.multipliedOpacity(element))

      withContext(ioDispatcher) {
        decodeThumbnail(thumbnail, file, element, position, holder)
      }
    } else if (element.type == ElementType.image) {
      holder.showImagePlaceholder(position, element)
      holder.requestThumbnailIfNeeded(position, element)
    } else {
      holder.imageView.setImageDrawable(null)
      holder.requestThumbnailIfNeeded(position, element)
    }
  }
}
