package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.dorderio.core.base.filesDirSafe
import com.dorderio.presentations.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Videos picked or recorded for the app: the camera records into [contentUri] (one "video" file of
 * the app), picked and recorded videos are copied into temporary files ("video_temp_" ...), and
 * their metadata (duration, size, rotation, codec) is read with the platform's media retriever.
 */
class VideoProvider : MediaProvider() {
    companion object {
        private const val TEMP_PREFIX = "video_temp_"

        /** Where the camera app writes a recorded video; set when the provider is created. */
        lateinit var contentUri: Uri

        class VideoMetadata(
            val duration: Long,
            val width: Int,
            val height: Int,
            val orientation: Int,
            val date: Long,
            val codec: String?
        )

        class VideoInfo(
            val id: Long,
            val uri: Uri,
            val name: String?,
            val thumbUri: Uri?,
            val metadata: VideoMetadata
        )

        /**
         * The metadata of the video (or audio) file; throws when it cannot be read (a missing file
         * gives FileNotFoundException).
         */
        fun readVideoInfo(file: File): VideoMetadata {
            if (!file.exists())
                throw FileNotFoundException(file.path)

            return readMetadata(file.path, null)
        }

        /** The metadata of the media at [path] (a file path, content or web URL), or null when it cannot be read. */
        fun getMetadataSafe(path: String, context: Context?): VideoMetadata? = try {
            readMetadata(path, context)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(Log.WARN, e)
            null
        }

        fun getVideoInfo(path: String, context: Context?): VideoMetadata? = getMetadataSafe(path, context)

        /** Reads the metadata of [path] off the main thread and passes it (or null) to [callback] on the main thread. */
        fun getVideoInfo(path: String, scope: CoroutineScope, callback: (VideoMetadata?) -> Unit): Job =
            scope.launch(ioDispatcher) {
                val metadata = getMetadataSafe(path, null)
                withContext(mainDispatcher) { callback(metadata) }
            }

        /** Reads the metadata of the video at [url] off the main thread, then runs [onLoaded] with it. */
        fun load(url: String, scope: CoroutineScope, onLoaded: suspend (VideoMetadata?) -> Unit): Job =
            scope.launch(ioDispatcher) {
                onLoaded(getMetadataSafe(url, null))
            }

        /**
         * Saves the frame at [timeMs] of the video at [path] as a JPEG temporary file; null when no
         * frame could be taken.
         */
        fun saveFrameInMillis(path: String, timeMs: Long): File? = try {
            val frame = withRetriever(path, null) { it.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            frame?.let { saveBitmap(it, newTempFile(filesDirSafe, "jpg")) }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(Log.WARN, e)
            null
        }

        /**
         * Takes the video of a picker or camera result ([intent]; none or a camera result means the
         * recording in [contentUri]), copies it into a temporary file and passes it with its
         * metadata to [callback] on the main thread, or null when that fails. With
         * [disableOnlineOptions] web links are not taken.
         */
        fun fetchVideo(intent: Intent?, activity: Activity, disableOnlineOptions: Boolean, callback: (VideoInfo?) -> Unit) {
            val dialog = activity.showProgressDialogRes(R.string.loading, null, true)

            activity.lifecycleScope.launch(ioDispatcher) {
                val info = try {
                    val uri = intent?.let { getUriFromIntent(it) }
                        ?.takeUnless { intent.action == MediaStore.ACTION_VIDEO_CAPTURE && it == contentUri }
                    when {
                        uri == null -> storeVideo(contentUri, activity, null)
                        uri.toString().isWebUrl() && disableOnlineOptions -> null
                        else -> storeVideo(uri, activity, displayName(uri, activity))
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(Log.ERROR, e)
                    null
                }

                withContext(mainDispatcher) {
                    dialog?.dismissSafely()
                    callback(info)
                }
            }
        }

        /** Deletes the temporary copies and frames. */
        fun deleteTemporaryFiles(context: Context?) = deleteTempFiles(context?.filesDir ?: filesDirSafe, TEMP_PREFIX)

        private suspend fun storeVideo(uri: Uri, context: Context, name: String?): VideoInfo? {
            val extension = name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "mp4"
            // A named file keeps its name (in a temporary folder of its own): the project made of it is titled after it
            val file = name?.let { File(File(context.filesDir, "$TEMP_PREFIX${UUID.randomUUID()}").apply { mkdirs() }, File(it).name) }
                ?: newTempFile(context.filesDir, extension)

            if (uri.scheme == "file")
                File(uri.path!!).copyTo(file, overwrite = true)
            else if (uri.toString().isWebUrl())
                java.net.URL(uri.toString()).openStream().use { input -> input.copyStreamTo(file.outputStream()) }
            else
                context.contentResolver.openInputStream(uri)?.use { input -> input.copyStreamTo(file.outputStream()) }
                    ?: return null

            val metadata = getMetadataSafe(file.path, context) ?: return null
            val (external, _) = MediaProvider.getExternalMedia(uri, context)

            val thumb = try {
                withRetriever(file.path, null) { it.getFrameAtTime(0) }?.let { saveBitmap(it, newTempFile(context.filesDir, "jpg")) }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(Log.WARN, e)
                null
            }

            return VideoInfo(
                id = external.id.toLong(),
                uri = file.asFileUri(),
                name = name ?: file.name,
                thumbUri = thumb?.asFileUri(),
                metadata = if (metadata.date == 0L && external.dateTaken > 0L)
                    VideoMetadata(metadata.duration, metadata.width, metadata.height, metadata.orientation, external.dateTaken, metadata.codec)
                else metadata
            )
        }

        private fun readMetadata(path: String, context: Context?): VideoMetadata {
            val (duration, size, rotationAndDate) = withRetriever(path, context) { retriever ->
                fun key(key: Int) = retriever.extractMetadata(key)

                Triple(
                    key(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
                    (key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0) to
                        (key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0),
                    (key(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0) to
                        parseMediaDate(key(MediaMetadataRetriever.METADATA_KEY_DATE))
                )
            }

            return VideoMetadata(duration, size.first, size.second, rotationAndDate.first, rotationAndDate.second, readCodec(path, context))
        }

        /** The codec of the first video track ("avc", "hevc", "mp4v-es" ...), else of the first track; null when unknown. */
        private fun readCodec(path: String, context: Context?): String? {
            val extractor = MediaExtractor()
            return try {
                if (context != null && path.startsWith("content:"))
                    extractor.setDataSource(context, Uri.parse(path), null)
                else
                    extractor.setDataSource(path)

                val mimes = (0 until extractor.trackCount).mapNotNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
                (mimes.firstOrNull { it.startsWith("video/") } ?: mimes.firstOrNull())?.substringAfter('/')
            } catch (e: IOException) {
                logException(Log.DEBUG, e)
                null
            } finally {
                extractor.release()
            }
        }

        private fun <R> withRetriever(path: String, context: Context?, block: (MediaMetadataRetriever) -> R): R {
            val retriever = MediaMetadataRetriever()
            try {
                when {
                    path.isWebUrl() -> retriever.setDataSource(path, HashMap())
                    context != null && path.startsWith("content:") -> retriever.setDataSource(context, Uri.parse(path))
                    else -> retriever.setDataSource(path.removePrefix("file://"))
                }
                return block(retriever)
            } finally {
                retriever.release()
            }
        }

        private fun newTempFile(folder: File, extension: String) = File(folder, "$TEMP_PREFIX${UUID.randomUUID()}.$extension")

        private fun saveBitmap(bitmap: Bitmap, file: File): File {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return file
        }
    }

    override fun getType(uri: Uri): String = "video/*"

    /** Every URI maps to the one "video" file the camera records into; it is created when missing. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        return try {
            val context = context!!
            val file = File(context.filesDir, "video")

            if (!file.exists()) {
                file.createNewFile()
                context.contentResolver?.notifyChange(contentUri, null)
            }

            ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        } catch (e: IOException) {
            logException(Log.ERROR, e)
            throw FileNotFoundException(uri.path)
        }
    }

    override fun onCreate(): Boolean {
        contentUri = "content://${context!!.packageName}.video/".asUri()
        return true
    }
}

/** The display name of [uri] (from its provider), or its last path segment. */
internal fun displayName(uri: Uri, context: Context): String? = try {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    logException(Log.DEBUG, e)
    uri.lastPathSegment
}

/** A media date as the retriever gives it ("20240131T101500.000Z"); 0 when missing or unreadable. */
internal fun parseMediaDate(value: String?): Long {
    if (value.isNullOrEmpty()) return 0L
    return try {
        java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(value.take(15))?.time ?: 0L
    } catch (e: java.text.ParseException) {
        0L
    }
}

/** Deletes the files (and folders) of [folder] whose names start with [prefix]. */
internal fun deleteTempFiles(folder: File, prefix: String) {
    folder.takeIf { it.isDirectory }
        ?.listFiles { _, name -> name.startsWith(prefix) }
        ?.forEach { it.deleteRecursively() }
}
