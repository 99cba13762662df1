/*
 * Lists the device's images from MediaStore for a picker screen and, on tap, fills in a photo's
 * EXIF metadata once before selecting it. queryItems hands off to loadMedia. That method queries
 * the Images table and, in the logo, icon and element-picker flows, also queries the Files table
 * for SVGs. Each row becomes a Media that is prepended to the list. onItemClick selects right away
 * if the media's checkedExif flag is set. Otherwise it reads EXIF from the file off the UI thread,
 * updates the media, sets the flag, and then selects on the UI thread.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.MediaPermissions
import com.dorderio.core.util.isPermissionMissing
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.runAsync
import com.dorderio.presentations.R
import com.dorderio.core.util.ImageProvider.Companion.imageMimeTypes
import com.dorderio.core.util.uiThread
import java.io.File
import java.net.URL

class DevicePhotoPicker : DeviceMediaPicker() {

  override val screen = Screen.DEVICE_PHOTO_PICKER
  override val emptyMessageRes = R.string.you_dont_seem_to_have_any_photos_on_your_device
  override val permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
  override val storagePermission = MediaPermissions.imagePermission

  override fun queryItems(activity: androidx.fragment.app.FragmentActivity): List<Media>? = activity.loadMedia()

  private fun Activity.loadMedia(): List<Media>? {
    // SVGs are also gathered only in the library logo or library icon flows, or when picking
    // elements.
    val includeSVGs =
      argMediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || argMediaPickingFlow == MediaPickingFlow.LIBRARY_ICON || isElementPicker
    val images = ArrayList<Media>()

    // Returns null when the permission is missing, which is distinct from the empty list returned
    // when the queries find nothing.
    if (isPermissionMissing(this@DevicePhotoPicker, storagePermission))
      return null

    val projection =
      arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT
      )
    val cursor = contentResolver.query(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      projection,
      if (includeSVGs) "${MediaStore.Images.Media.MIME_TYPE} in (${imageMimeTypes.joinToString(",") { "?" }})"
      else null,
      if (includeSVGs) imageMimeTypes else null,
      MediaStore.Images.Media._ID
    )

    if (cursor != null) {
      while (cursor.moveToNext()) {
        try {
          val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))
          var path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))

          val orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION))
          val dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN))

          var width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH))
          var height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT))

          // Swaps the dimensions for rotated photos so the size matches the displayed shape. For
          // example, 4000x3000 with orientation 90 becomes 3000x4000.
          if (orientation == 90 || orientation == 270) width = height.also { height = width }

          // A null or empty DATA column is normalized to "" so the path fields below are never
          // null.
          if (path == null || path.isEmpty())
            path = ""

          val media = Media(0)
          media.assetId = id.toString()
          // DATE_TAKEN is in milliseconds. A value of 0 or less falls back to the current time.
          media.epochDate = if (dateTaken > 0) dateTaken else System.currentTimeMillis()
          media.mediaId = path
          media.url = path
          media.fileUrl = path
          media.size = Size(width, height)
          media.orientation = orientation

          // Prepending reverses the ascending _ID order, so the highest IDs come first. Entries
          // equal to one already listed, by Media's equality, are skipped.
          if (!images.contains(media))
            images.add(0, media)
        } catch (t: Throwable) {
          // A row that throws is logged and skipped, and the loop moves on to the next row.
          logThrowable(5, t)
        }
      }

      logMessage("images fetched: ${images.size}")

      cursor.close()
    }

    if (includeSVGs) {
      val projectionSVG =
        arrayOf(
          MediaStore.Files.FileColumns._ID,
          MediaStore.Files.FileColumns.MIME_TYPE,
          MediaStore.Files.FileColumns.DATA,
          MediaStore.Files.FileColumns.DATE_ADDED,
          MediaStore.Files.FileColumns.WIDTH,
          MediaStore.Files.FileColumns.HEIGHT
        )
      // A separate query over the Files table picks up SVGs, which are matched by exact MIME type
      // and ordered by _ID.
      val cursorSVG = contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        projectionSVG,
        "${MediaStore.Files.FileColumns.MIME_TYPE}=?",
        arrayOf("image/svg+xml"),
        MediaStore.Files.FileColumns._ID
      )

      if (cursorSVG != null) {
        while (cursorSVG.moveToNext()) {
          try {
            val id = cursorSVG.getInt(cursorSVG.getColumnIndex(MediaStore.Files.FileColumns._ID))
            val dateAdded = cursorSVG.getInt(cursorSVG.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED))
            val width = cursorSVG.getInt(cursorSVG.getColumnIndex(MediaStore.Files.FileColumns.WIDTH))
            val height = cursorSVG.getInt(cursorSVG.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT))
            var path = cursorSVG.getString(cursorSVG.getColumnIndex(MediaStore.Files.FileColumns.DATA))

            if (path == null || path.isEmpty())
              path = ""

            val media = Media(0)
            // The extension is fixed to "svg" for these Files-table entries.
            media.confirmedExtension = "svg"
            media.assetId = id.toString()
            // DATE_ADDED is in seconds and is converted to milliseconds, the same scale as the
            // System.currentTimeMillis() fallback.
            media.epochDate = if (dateAdded > 0) dateAdded.toLong() * 1000L else System.currentTimeMillis()
            media.mediaId = path
            media.url = path
            media.fileUrl = path
            media.size = Size(width, height)

            if (!images.contains(media))
              images.add(0, media)
          } catch (t: Throwable) {
            logThrowable(5, t)
          }
        }

        // This count is the size of the whole list, so it includes the images added above.
        logMessage("SVGs fetched: ${images.size}")

        cursorSVG.close()
      }
    }

    return images
  }

  /**
   * An item's EXIF is read at most once, because checkedExif is set after the first attempt
   * whether or not it succeeded.
   */
  override fun onItemClick(v: View, i: Int) {
    val media = items[i]

    if (media.checkedExif)
      selectItem(media, v, i)
    else {
      reload()

      runAsync(this) {
        // A mediaId starting with "file:" is parsed as a URL into a File. Any other value is used
        // directly as a filesystem path.
        val file =
          if (media.mediaId?.startsWith("file:") == true) File(URL(media.mediaId).toURI()) else File(media.mediaId!!)
        val uri = fileToUri(file)
        // The metadata starts with zero width and height and is filled in by readExifData.
        val imageInfo = ImageProvider.Companion.ImageMetadata(uri, false, 0, 0)

        var info: ImageProvider.Companion.ImageMetadata? = imageInfo

        try {
          file.inputStream().use {
            // A non-null return from readExifData is treated as a failure, so the existing media
            // values are kept.
            if (ImageProvider.readExifData(imageInfo, it, false) != null)
              info = null
          }
        } catch (t: Throwable) {
          info = null
          logThrowable(6, t)
        }

        // This runs only when EXIF reading succeeded. Size, orientation and date are overwritten
        // only by positive values, so zeros keep the values taken from the query.
        info?.let {
          media.width = it.width
          media.height = it.height

          if (it.rotation > 0)
            media.orientation = it.rotation

          if (it.width > 0)
            media.size.width = it.width.toFloat()

          if (it.height > 0)
            media.size.height = it.height.toFloat()

          if (it.dateTaken > 0)
            media.epochDate = it.dateTaken
        }

        // The flag is set even after a failure, so later clicks go straight to selectItem.
        media.checkedExif = true

        // Loading is stopped and the item selected on the UI thread, because this block runs
        // asynchronously.
        uiThread {
          it.stopLoading()

          it.selectItem(media, v, i)
        }
      }
    }
  }

  /**
   * Registers currentMedia as the gallery list of whichever picker is active.
   */
  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)

    if (isElementPicker)
      elementPicker.imageList.gallery.set(currentMedia)
    else
      imagePicker.imageList.gallery.set(currentMedia)
  }
}
