/*
 * Turns a content or document Uri into a filesystem path and, where the media store has them, the
 * item's id, size, orientation and capture date. getExternalMedia picks a media-store table from
 * the Uri's media type, then either maps a document Uri straight to a file under external storage
 * or runs the local resolveExternalPath, which queries the resolver and can fall back to a file in
 * a given folder. Both routes write into local variables that the nested function shares with its
 * enclosing scope. The result pairs an ExternalMediaInfo with the error the resolution step
 * returned, or null. externalMedia wraps this and can copy the content into a cache file when no
 * readable path came back.
 */
package com.dorderio.core.util

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.withContext

/**
 * Every data operation of this ContentProvider is final and throws UnsupportedOperationException,
 * so subclasses cannot give it query, insert, update or delete behaviour.
 */
abstract class MediaProvider: ContentProvider() {
  
  final override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

  final override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor? = throw UnsupportedOperationException()

  final override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?
  ): Int = throw UnsupportedOperationException()

  final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

  companion object {
    // path is the readable file found, or the Uri's own path when none was; alternatePath holds a
    // file that exists but failed isUserAccessibleFile. The numeric fields stay 0 unless a
    // media-store row supplied them.
    class ExternalMediaInfo(
      val path: String,
      val alternatePath: String?,
      val id: Int,
      val dateTaken: Long,
      val orientation: Int,
      val width: Int,
      val height: Int,
    )

    suspend fun getExternalMedia(
      uri: Uri, context: Context, image: Boolean = false, pathOnly: Boolean = false
    ) = withContext(IO) {
      /**
       * resultPath is overwritten only when a readable file is found; the media-documents branch
       * compares it with uri.path to tell whether anything matched.
       */
      var resultPath = uri.path ?: ""
      var alternatePath: String? = null
      var isVideo = false

      /**
       * For the Google Photos provider, the part of the Uri after the first '/content' up to the
       * next separator is URL-decoded as UTF-8 and parsed as the Uri used for the type and id
       * lookups below. Other authorities pass through unchanged.
       */
      val sUri = run {
        if (uri.authority == "com.google.android.apps.photos.contentprovider") {
          URLDecoder.decode(
            uri.toString().substringAfter(File.separator + "content").removePrefix(File.separator)
              .substringBefore(File.separator),
            "utf-8"
          ).toUri()
        } else
          uri
      }

      /**
       * All three are assigned in every branch of the when below; resolveExternalPath reads them
       * for its media-store query.
       */
      val selection: String?
      val selectionArgs: Array<String>?
      val queryUri: Uri

      // Query the media store when the file type is video, image or audio
      when (getMediaType(sUri)) {
        "video" -> {
          // For video, image and audio, the id that getFilePathFromDocument takes from the Uri
          // becomes the single _id argument against that type's external table.
          queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          selectionArgs = arrayOf(getFilePathFromDocument(sUri))
          isVideo = true
          selection = "_id=?"
        }
        "image" -> {
          queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
          selectionArgs = arrayOf(getFilePathFromDocument(sUri))
          selection = "_id=?"
        }
        "audio" -> {
          queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
          selectionArgs = arrayOf(getFilePathFromDocument(sUri))
          selection = "_id=?"
        }
        else -> {
          // Any other type queries the original uri with no filter, so the first row it returns is
          // used.
          queryUri = uri
          selectionArgs = null
          selection = null
        }
      }

      /**
       * These stay 0 when no row is found or when pathOnly skips their columns.
       */
      var imageId = 0
      var imageOrientation = 0
      var imageWidth = 0
      var imageHeight = 0
      var imageDateTaken = 0L

      /**
       * Updates resultPath, alternatePath and the image values of the enclosing scope and returns
       * the failure it met, or null. With documents non-null, a failed lookup falls back to a file
       * in that folder named after the Uri's display name.
       */
      fun resolveExternalPath(contentUri: Uri, documents: File?): Throwable? {
        val exception: Throwable? = try {
          // A path such as '/external_files/DCIM/a.jpg' maps to DCIM/a.jpg under external storage;
          // the resolver query is skipped only when that file exists.
          val externalFiles = "${File.separator}external_files${File.separator}"
          val emulatedFileProviderUri =
            if (resultPath.startsWith(externalFiles))
              File(Environment.getExternalStorageDirectory(), resultPath.removePrefix(externalFiles))
            else
              null

          if (emulatedFileProviderUri != null && emulatedFileProviderUri.exists()) {
            if (emulatedFileProviderUri.isUserAccessibleFile) {
              resultPath = emulatedFileProviderUri.path
            } else {
              alternatePath = emulatedFileProviderUri.path
            }
          } else {
            // Only non-video image lookups request ORIENTATION, so for everything else
            // imageOrientation stays 0 and width and height are never swapped.
            val projection =
              when {
                pathOnly -> arrayOf(MediaStore.MediaColumns.DATA)

                image && !isVideo -> arrayOf(
                  MediaStore.MediaColumns.DATA,
                  MediaStore.MediaColumns._ID,
                  MediaStore.Images.Media.WIDTH,
                  MediaStore.Images.Media.HEIGHT,
                  MediaStore.Images.Media.ORIENTATION,
                  MediaStore.Images.Media.DATE_TAKEN
                )

                else -> arrayOf(
                  MediaStore.MediaColumns.DATA,
                  MediaStore.MediaColumns._ID,
                  MediaStore.Images.Media.WIDTH,
                  MediaStore.Images.Media.HEIGHT,
                  MediaStore.Images.Media.DATE_TAKEN
                )
              }

            // Only the first row is read. Column failures inside the inner try are logged and keep
            // the values already set, so a missing DATA column still lets id and size load.
            val cursor = context.contentResolver.query(contentUri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
              try {
                val path: String? = try {
                  cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                } catch (e: Throwable) {
                  e.rethrowCancellation()
                  logW(e)
                  null
                }

                // A DATA path that no longer exists on disk is ignored, leaving resultPath as it
                // was.
                path?.let {
                  val file = File(it)
                  if (file.exists()) {
                    if (file.isUserAccessibleFile) {
                      resultPath = path
                    } else {
                      alternatePath = path
                    }
                  }
                }

                if (!pathOnly) {
                  val index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                  imageId = cursor.getInt(index)
                }

                if (!pathOnly && image && !isVideo) {
                  val orientationColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION)
                  imageOrientation = cursor.getInt(orientationColumn)
                }

                if (!pathOnly) {
                  imageWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                  imageHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                  // Worked example: a 4000x3000 row with orientation 90 is reported as width 3000
                  // and height 4000.
                  if (imageOrientation == 90 || imageOrientation == 270) {
                    val tmp = imageWidth
                    // Swap width & height
                    imageWidth = imageHeight
                    imageHeight = tmp
                  }
                  imageDateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN))
                }
              } catch (e: Throwable) {
                e.rethrowCancellation()
                logW(e)
              }
            }
            cursor?.close()
          }
          // Reaching here means no error, even if nothing was resolved.
          null
        } catch (e: Throwable) {
          e.rethrowCancellation()
          logD(e)
          e
        }

        // On failure, the part of resultPath after the external storage root is tried as a path;
        // with root '/storage/emulated/0', '/storage/emulated/0/Pictures/a.jpg' becomes
        // '/Pictures/a.jpg', while a path not containing the root is kept whole.
        if (exception != null) {
          val cachePath = resultPath.substringAfter(Environment.getExternalStorageDirectory().toString())
          val file = File(cachePath)
          if (file.exists()) {
            if (file.isUserAccessibleFile) {
              resultPath = cachePath
            } else {
              alternatePath = cachePath
            }
          } else if (documents != null) {
            // Otherwise the display name of the original uri is looked up in documents; a failure
            // of this second lookup replaces the first error as the result.
            var exception2: Throwable? = null
            try {
              val cursor = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
              val cacheFile = File(cachePath)

              if (cursor != null && cursor.moveToNext() && !cacheFile.exists()) {
                try {
                  val documentUri = File(documents, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))).path
                  val documentUriFile = File(documentUri)
                  if (documentUriFile.exists()) {
                    if (documentUriFile.isUserAccessibleFile) {
                      resultPath = documentUri
                    } else {
                      alternatePath = documentUri
                    }
                  }
                } catch (e: Throwable) {
                  e.rethrowCancellation()
                  logE(e)
                }
              }
              cursor?.close()
            } catch (e: Throwable) {
              e.rethrowCancellation()
              logD(e)
              exception2 = e
            }
            if (exception2 != null)
              return exception2
          }
        }

        return exception
      }

      /**
       * Document Uris are dispatched by authority; every other Uri goes through the media-store
       * query built above.
       */
      val exception: Throwable? = if (DocumentsContract.isDocumentUri(context, uri)) {
        when (uri.authority) {
          "com.android.externalstorage.documents" -> {
            // The path getFilePathFromDocument derives from the Uri is resolved against the
            // storage root with no query, so no error is returned and the image values stay 0.
            val file = File(
              Environment.getExternalStorageDirectory(),
              getFilePathFromDocument(uri)
            )
            if (file.exists()) {
              if (file.isUserAccessibleFile) {
                resultPath = file.path
              } else {
                alternatePath = file.path
              }
            }
            null
          }

          "com.android.providers.media.documents" -> {
            // Document-type items are first looked up as public downloads by numeric id; toLong
            // throws NumberFormatException for a non-numeric id, and that propagates to the
            // caller.
            if (getMediaType(uri) == "document") {
              val publicDownloadsUri = ContentUris.withAppendedId(
                "content://downloads/public_downloads".toUri(),
                getFilePathFromDocument(uri).toLong()
              )
              val downloads = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
              val downloadsException = resolveExternalPath(publicDownloadsUri, downloads)

              if (resultPath == uri.path) { // only resolve documents if no matching content was found
                val documents = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS)
                // When this fallback runs, its result replaces the downloads error.
                resolveExternalPath(queryUri, documents)
              } else
                downloadsException
            } else
              resolveExternalPath(queryUri, null)
          }

          "com.android.providers.downloads.documents" -> {
            // On Android the path separator is ':'. A literal raw prefix leaves the file path
            // itself: '/document/raw:/storage/emulated/0/Download/a.pdf' becomes
            // '/storage/emulated/0/Download/a.pdf'. Paths without the encoded raw prefix are
            // treated as download ids.
            val sep = File.separatorChar
            val pps = File.pathSeparatorChar
            if (resultPath.startsWith("${sep}document${sep}raw$pps$sep")) {
              val externalPath = resultPath.removePrefix("${sep}document${sep}raw$pps")
              val path = File(externalPath)
              if (path.exists()) {
                if (path.isUserAccessibleFile) {
                  resultPath = externalPath
                } else {
                  alternatePath = externalPath
                }
              }
              null
            } else if (!resultPath.startsWith("${sep}document${sep}raw${Uri.encode(File.pathSeparator + File.separator)}")) {
              val publicDownloadsUri = ContentUris.withAppendedId(
                "content://downloads/public_downloads".toUri(),
                getFilePathFromDocument(uri).toLong()
              )
              val downloadsFolder = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
              resolveExternalPath(publicDownloadsUri, downloadsFolder)
            } else {
              // The encoded form '/document/raw%3A%2Fstorage%2Fa.jpg' loses its prefix and decodes
              // to '/storage/a.jpg'.
              val fileurl =
                Uri.decode(resultPath.removePrefix("${sep}document${sep}raw${Uri.encode(File.pathSeparator)}"))
              val imageFile = File(fileurl)
              if (imageFile.exists()) {
                if (imageFile.isUserAccessibleFile) {
                  resultPath = fileurl
                } else {
                  alternatePath = fileurl
                }
              }
              null
            }
          }

          else -> resolveExternalPath(queryUri, null)
        }
      } else {
        resolveExternalPath(queryUri, null)
      }

      /**
       * A 'file:' URL in resultPath is converted to a plain path; 'file:/sdcard/a.jpg' becomes
       * '/sdcard/a.jpg'.
       */
      if (resultPath.startsWith("file:")) {
        resultPath = File(URL(resultPath).toURI()).path
      }

      /**
       * The resolution error is returned with the info, not thrown.
       */
      ExternalMediaInfo(
        resultPath,
        alternatePath,
        imageId,
        imageDateTaken,
        imageOrientation,
        imageWidth,
        imageHeight
      ) to exception
    }

    // Worked example: '/x/.cache/a.pdf' fails while '/x/.cache/a.jpg' passes if readable. Files
    // that exist but fail this check end up in alternatePath.
    private val File.isUserAccessibleFile: Boolean get() = canRead() && (
      // PDFs only count when they are outside of cache and file provider folders
      !extension.equals("pdf", true) ||
        !path.contains("${File.separator}.cache${File.separator}") &&
        !path.contains(".fileprovider${File.separator}")
    )
  }
}

/** The file path of the media (see ExternalMediaInfo.path). */
val MediaProvider.Companion.ExternalMediaInfo.pathFile: String get() = path

/** The rotation of the media in degrees, as the media store records it. */
val MediaProvider.Companion.ExternalMediaInfo.rotation: Int get() = orientation

/**
 * What the media store knows of [uri] (see getExternalMedia). With [intoTempFile], when its path is
 * not a readable file, the content of [uri] is copied into a file of the cache folder
 * "temp_content_uri_folder" and that file's path is given instead.
 */
suspend fun externalMedia(
    uri: android.net.Uri,
    context: Context,
    intoTempFile: Boolean
): Pair<MediaProvider.Companion.ExternalMediaInfo, Throwable?> {
    // image = true requests orientation, so width and height come out swapped for rotated images.
    val (info, error) = MediaProvider.getExternalMedia(uri, context, image = true)

    // && binds tighter than ||, so any non-empty readable path returns at once; the copy happens
    // only when asked and the path is empty or unreadable.
    if (!intoTempFile || info.path.isNotEmpty() && File(info.path).canRead())
        return info to error

    return withContext(IO) {
        try {
            // Every copy uses this one folder, named after the last segment of the display name or
            // 'content' when that is missing or empty, so a later copy with the same name
            // overwrites the earlier file.
            val folder = File(context.cacheDir, "temp_content_uri_folder").apply { mkdirs() }
            val name = displayName(uri, context)?.substringAfterLast(File.separatorChar)?.takeIf { it.isNotEmpty() } ?: "content"
            val file = File(folder, name)
            // When openInputStream gives null, the unmodified info is returned. On success only
            // the path changes, and the media-store values are carried over.
            context.contentResolver.openInputStream(uri)?.use { input -> input.copyStreamTo(file.outputStream()) }
                ?: return@withContext info to error

            MediaProvider.Companion.ExternalMediaInfo(
                file.path, info.alternatePath, info.id, info.dateTaken, info.orientation, info.width, info.height
            ) to error
        } catch (e: java.io.IOException) {
            // An IOException from the copy is reported only if resolution gave no error of its
            // own.
            info to (error ?: e)
        }
    }
}
