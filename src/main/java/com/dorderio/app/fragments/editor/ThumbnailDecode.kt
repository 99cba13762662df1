/*
 * Decodes a base64 data URI into a bitmap and writes it as a PNG into the given cache file. Then,
 * on the main dispatcher, it shows that file, or it requests a fresh thumbnail when decoding
 * yields no bitmap. Errors other than cancellation are logged and also fall back to a thumbnail
 * request, and the UI is touched only if the holder still shows the same position.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal suspend fun decodeThumbnail(
  thumbnail: String,
  file: File,
  element: EditorElement,
  position: Int,
  holder: Layers.ViewHolder
) {
  try {
    // The base64 payload follows the first comma of the data URI
    val b = (thumbnail.substring(thumbnail.indexOf(',') + 1)).also {
      logDebug("base64 substring: $it")
    }.let {
      // With no comma, indexOf gives -1, so substring(0) decodes the whole string. Invalid base64
      // throws and is handled in the catch below.
      Base64.decode(it, Base64.DEFAULT)
    }
    // decodeByteArray returns null for bytes that are not a decodable image, and in that case no
    // file is written.
    val bitmap = BitmapFactory.decodeByteArray(b, 0, b.size)

    if (bitmap != null)
      FileOutputStream(file).useSuspending { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      }

    withContext(mainDispatcher) {
      if (holder.dataPosition == position) {
        if (bitmap != null)
          holder.showThumbnail(position, element, file)
        else
          holder.requestThumbnailIfNeeded(position, element)
      }
    }
  } catch (t: Throwable) {
    // Cancellation is rethrown so the coroutine actually stops rather than being logged and turned
    // into a thumbnail request.
    if (t is CancellationException)
      throw t
    else {
      logException(3, t)

      withContext(mainDispatcher) {
        if (holder.dataPosition == position)
          holder.requestThumbnailIfNeeded(position, element)
      }
    }
  }
}
