/*
 * Base setup for image brand-kit assets that opens the photo picker and follows the events that
 * come back from it. launchPhotoPicker starts the picker with the flow, the context ordinal and
 * the asset's value. onEventMainThread ignores any event whose picking flow differs or whose
 * payload is not this same brandKitContext instance. Selected media is either uploaded, with
 * progress shown in the optional container and bar, or reposted at once as uploaded, so both paths
 * end in onPhotoUploaded.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.runDelayed
import com.dorderio.core.view.ProgressBar
import org.jetbrains.anko.internals.AnkoInternals

abstract class PlaceholderImageAssetSetup<T : BrandKitAsset>(list: List<String>? = null, vararg keys: Pair<String, Int>)
  : PlaceholderAssetSetup<T>(list, *keys) {

  /**
   * Insertion-ordered map that is emptied together with the parent cache in clearCache.
   */
  val pairsByKey = LinkedHashMap<String, Int>()

  override fun clearCache() {
    super.clearCache()
    pairsByKey.clear()
  }

  abstract val pickingFlow: MediaPickingFlow
  abstract val progressContainer: FrameLayout?
  abstract val progressBar: ProgressBar?

  final override fun launchPhotoPicker(v: ViewGroup, key: String, asset: T?) {
    val params = arrayOf<Pair<String, Any?>>(
      "argMediaPickingFlow" to pickingFlow.name,
      "argBrandKitContext" to brandKitContext.ordinal,
      "item" to asset?.let { valueString(it) }
    )
    // No picker starts when there is no activity.
    activity?.let { AnkoInternals.createIntent(it, PhotoPickerActivity::class.java, *params) }?.let { startActivity(it) }
  }

  fun onEventMainThread(event: Event) {
    val media = event.media
    val item = event.payload

    when (event.command) {
      "cmdBrandKitElementSelected" -> (item as? BrandKitAsset)?.let { onBrandKitElementSelected(it as T, currentKey) }
      "cmdPhotoUploadProgressUpdate" -> {
        if (event.pickingFlow == pickingFlow && item === brandKitContext) {
          progressContainer?.visibility = View.VISIBLE
          val progress = event.value
          // Progress of 0 or less changes nothing. For example, 40 on an indeterminate bar makes
          // it determinate and shows 40. 100 sets the bar to 100 and then switches it to
          // indeterminate after runDelayed(10).
          if (progress > 0) {
            when {
              progress == 100 -> runDelayed(10) { progressBar?.isIndeterminate = true }
              progressBar?.isIndeterminate == true -> progressBar?.isIndeterminate = false
            }
            progressBar?.progress = progress
          }
        }
      }
      "cmdPhotoUploaded" -> {
        if (event.pickingFlow == pickingFlow && item === brandKitContext) {
          progressContainer?.visibility = View.GONE
          onPhotoUploaded(media!!)
        }
      }
      "cmdMediaSelected" -> {
        if (event.pickingFlow == pickingFlow && item === brandKitContext) {
          progressContainer?.visibility = View.VISIBLE
          progressBar?.isIndeterminate = true

          // Uploadable media goes through EditorUploader at its original size, and other media
          // skips the upload.
          if (media!!.isUploadable()) {
            val act = activity ?: return
            val entries = listOf(media)
            EditorUploader(act, entries, EditorUploader.PhotoResizingLogic.Original, null, event.pickingFlow!!, brandKitContext).startUploads()
          } else {
            if (media.url?.endsWith(".svg", true) == true)
              media.confirmedExtension = "svg"

            // Reposts with this flow and with brandKitContext as the payload, so the event passes
            // the cmdPhotoUploaded check above, which hides the progress.
            Event("cmdPhotoUploaded", media = media, pickingFlow = event.pickingFlow, payload = brandKitContext).postDelayed(0)
          }
        }
      }
      "cmdPhotoUploadCancelled" -> {
        if (event.pickingFlow == pickingFlow && item === brandKitContext)
          progressContainer?.visibility = View.GONE
      }
    }
  }

  abstract fun onPhotoUploaded(media: Media)
}
