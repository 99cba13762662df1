/*
 * Turns images from a camera capture, a picker or any URI into a private app file with metadata:
 * size, rotation, flips and date taken. The entry points getExternal, getProvided and fetchImage
 * all lead to storeFromUri. It decodes a bitmap, tries fallbacks in turn, writes the bitmap under
 * a temp_ name with storeBitmap, and reads its EXIF. copyMetadata then fills any fields still at
 * zero from ExternalMediaInfo. The provider half serves one file named "image" at contentUri,
 * which the camera intent writes into. onCreate must run before any companion code reads
 * contentUri.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import androidx.core.net.toFile
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.dorderio.core.base.filesDirSafe
import com.dorderio.core.util.MediaProvider.Companion.ExternalMediaInfo
import com.dorderio.presentations.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content provider whose companion object holds the image import helpers, so the helpers can be
 * called without an instance.
 */
class ImageProvider : MediaProvider() {
    companion object {
        /**
         * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException;
         * getCameraIntent hands it to the camera and getProvided reads the result back from it.
         */
        lateinit var contentUri: Uri

        /**
         * Used by getPickerIntent when photosOnly is true; otherwise the picker also offers video,
         * which storeFromUri handles through its thumbnail fallback.
         */
        val imageMimeTypes = arrayOf("image/jpeg", "image/svg+xml", "image/png", "image/gif", "image/bmp", "image/tiff", "image/x-icon", "image/webp")
        val mediaMimeTypes = arrayOf("image/*", "video/*")

        /**
         * Copies the image at [uri] into a temporary file and returns its metadata, or null if that fails.
         */
        suspend fun getExternal(uri: Uri, activity: Activity): ImageMetadata? {
            // externalMedia returns the media info together with an optional error; the info's
            // path is empty when no temporary copy could be made.
            val (external, error) = externalMedia(uri, activity, intoTempFile = true)

            // The display name comes from DocumentFile; a null name, an empty name or any
            // non-cancellation failure falls back to the copy's path.
            val name = try {
                DocumentFile.fromSingleUri(activity, uri)?.name?.takeIf { it.isNotEmpty() } ?: external.path
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(Log.ERROR, e)
                external.path
            }
            // Any name not ending in .jpg or .jpeg (case ignored) is stored as PNG, e.g.
            // "IMG.JPEG" gives JPEG and "photo.heic" gives PNG.
            val png = !name.endsWith(".jpg", true) && !name.endsWith(".jpeg", true)
            // A random temp_ name is used only when no real display name was found; otherwise the
            // stored file keeps the document's own name.
            val fileName = if (name == external.path)
                newTempFileName(png)
            else
                name

            // With no temporary copy this attempt is the last, so its failure is logged as an
            // error; otherwise only as a warning, because the copy is tried next.
            var result = storeFromUri(
                uri,
                fileName,
                png,
                activity,
                logPriority = if (external.path.isEmpty()) Log.ERROR else Log.WARN
            )

            // Second attempt reads from the temporary copy instead of the original URI.
            if (result == null && external.path.isNotEmpty())
                result = storeFromUri(external.path.asUri(), fileName, png, activity)

            // The copy error counts as an error only if no image could be stored at all.
            error?.let {
                if (result == null)
                    reportError(it)
                else
                    reportWarning(it)
            }

            // copyMetadata overwrites only fields the stored image left at zero.
            return result?.apply {
                copyMetadata(external)
            }
        }

        /**
         * Stores the image that was written to [contentUri] or returned in [intent] and returns its metadata.
         */
        suspend fun getProvided(activity: Activity, intent: Intent?): ImageMetadata? {
            // The camera wrote into contentUri, so this is always stored as a JPEG under a new
            // temp_ name; the intent is passed so its "data" thumbnail can serve as a last
            // fallback.
            val metadata = storeFromUri(contentUri, newTempFileName(false), false, activity, intent) ?: return null

            // Media info from the external images collection only fills fields still at zero; its
            // error is just a warning because the image is already stored.
            val (external, error) = externalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity, intoTempFile = true)

            error?.let { reportWarning(it) }

            metadata.copyMetadata(external)
            return metadata
        }

        /**
         * Invokes a dialog to select between taking a photo or selecting a photo, then call [fetchImage] for the
         * selected option.
         */
        fun fromCameraAndGallery(context: Context, l: (ImageMetadata?) -> Unit) {
            // Runs on defaultDispatcher in the context's lifecycle scope; a context that is not an
            // Activity makes l receive null.
            context.lifecycleScope.launch(defaultDispatcher) {
                fromCameraAndGalleryBody(context, R.string.complete_action_using) { chooser ->
                    val activity = context as? Activity

                    if (activity != null)
                        fetchImage(chooser, activity, l)
                    else
                        l(null)
                }
            }
        }

        /**
         * Gets a new image either by camera or from a given [intent], along with its metadata which is returned to [l].
         * @param l Returns an [ImageMetadata], or null if the operation could not be performed.
         */
        fun fetchImage(intent: Intent?, activity: Activity, l: (ImageMetadata?) -> Unit) {
            // When no progress dialog can be shown, this returns at once and l is never called.
            val dialog = activity.showProgressDialogRes(R.string.loading, null, true) ?: return
            // Held weakly so the background work keeps no strong reference to the dialog.
            val dlg = WeakReference<android.app.Dialog?>(dialog)

            activity.launchSafely(activity.lifecycleScope, ioDispatcher) {
                fetchImageBody(intent, dlg, l, AsyncContext(activity))
            }
        }

        /**
         * The camera writes the full-size photo into contentUri, which openFile serves; the flag
         * lets the camera app write to it.
         */
        fun getCameraIntent(): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .putExtra(MediaStore.EXTRA_OUTPUT, contentUri)

        fun getPickerIntent(photosOnly: Boolean = false): Intent {
            return Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, if (photosOnly) imageMimeTypes else mediaMimeTypes)
        }

        /**
         * Gives for example "temp_<random uuid>.png"; the temp_ prefix is what
         * deleteTemporaryFiles matches.
         */
        fun newTempFileName(png: Boolean) = "temp_${UUID.randomUUID()}.${if (png) "png" else "jpg"}"

        private suspend fun storeFromUri(
            uri: Uri,
            fileName: String,
            png: Boolean,
            context: Context,
            intent: Intent? = null,
            logPriority: Int = Log.ERROR
        ): ImageMetadata? {
            // Deletes every earlier temp_ file first, so any ImageMetadata from a previous call
            // that points at a temp_ file stops being valid here.
            deleteTemporaryFiles(context)

            var ioError: Throwable? = null
            var bmp: Bitmap? = null
            var readExif = false

            // The inner catch keeps an IOException in ioError so it is logged only if every
            // fallback also fails; other non-cancellation exceptions reach the outer catch and are
            // logged as errors.
            try {
                ioError = try {
                    if (uri.toString().isWebUrl()) {
                        // Web URLs are loaded through picasso's blocking get.
                        bmp = picasso.load(uri).get()
                    } else {
                        // A null stream leaves bmp null; readExif is set only on this path because
                        // the EXIF step reopens the same URI through the content resolver.
                        context.contentResolver.openInputStream(uri)?.use {
                            withContext(ioDispatcher) {
                                bmp = BitmapFactory.decodeStream(it)
                                readExif = true
                            }
                        }
                    }
                    null
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    if (e !is IOException) throw e

                    logMessage(Log.DEBUG, errorMessage(e))
                    e
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(Log.ERROR, e)
            }

            if (bmp == null)
                // Decoding failed, so the URI path is treated as a video file and a full-screen
                // frame is used.
                bmp = ThumbnailUtils.createVideoThumbnail(uri.path!!, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)

            // The IO error is logged only when no bitmap came from any source, at the priority the
            // caller chose.
            ioError?.let {
                if (bmp == null)
                    logException(logPriority, it)
            }

            // Last resort: a camera result may carry a small bitmap in the "data" extra; it is
            // reported as an error because it is not the full-size image.
            if (bmp == null && intent != null && intent.hasExtra("data")) {
                try {
                    reportError(Exception("Failed to create full size image from intent ${intentToString(0, intent)}"))
                    bmp = intent.getParcelableExtra<Bitmap>("data")
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e

                    logException(Log.ERROR, e)
                }
            }

            var metadata: ImageMetadata? = null
            // Every source failed, so no file is written and null is returned.
            val bitmap = bmp ?: return null

            try {
                val temporaryFile = storeBitmap(bitmap, fileName, png, context)
                metadata = ImageMetadata(temporaryFile.asFileUri(), png, bitmap.width, bitmap.height)

                // save=true copies the orientation and size tags into the stored file, because the
                // re-encoded bitmap carries no EXIF of its own.
                if (readExif) {
                    context.contentResolver.openInputStream(uri)?.use {
                        withContext(ioDispatcher) {
                            metadata?.readExifData(it, true)
                        }
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(Log.ERROR, e)
            }

            return metadata
        }

        fun deleteTemporaryFiles(context: Context?) {
            // A null context falls back to filesDirSafe.
            val filesDir = context?.filesDir ?: filesDirSafe

            // A missing or non-directory folder, or a null listing, deletes nothing.
            filesDir
                .takeIf { it.isDirectory }
                ?.list()
                ?.asSequence()
                ?.filter { it.startsWith("temp_") }
                ?.forEach {
                    File(filesDir, it).delete()
                }
        }

        private suspend fun storeBitmap(bmp: Bitmap, fileName: String, png: Boolean, context: Context): File {
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                withContext(ioDispatcher) {
                    fun Bitmap.compressTo(stream: OutputStream) {
                        val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                        // PNG is lossless, so its quality value is ignored; JPEG uses 99, and a
                        // failed compress is retried at 100.
                        val quality = if (png) 0 else 99

                        if (!compress(format, quality, stream))
                            compress(format, 100, stream)
                    }

                    bmp.compressTo(it)
                }
            }
            // Returns the same path that openFileOutput wrote to inside filesDir.
            return File(context.filesDir, fileName)
        }

        suspend fun fetchExifData(file: File): ImageMetadata? {
            // Width and height start at 0 and stay 0 when the EXIF has no size tags, because
            // readExifData keeps the current value as the default.
            val metadata = ImageMetadata(file.asFileUri(), false, 0, 0)

            return try {
                // A ParseException returned by readExifData still yields the metadata; only a
                // thrown exception leads to null.
                file.inputStream().use { s ->
                    withContext(ioDispatcher) {
                        metadata.readExifData(s)
                    }
                }
                metadata
            } catch (e: Throwable) {
                if (e is CancellationException) throw e

                logException(Log.ERROR, e)
                null
            }
        }

        /**
         * Fills only unset values; if dateTaken is still below 1 after copying, the current time
         * is used.
         */
        private fun ImageMetadata.copyMetadata(external: ExternalMediaInfo) {
            if (orientation == 0)
                orientation = external.orientation

            if (rotation == 0)
                rotation = external.rotation

            if (width < 1)
                width = external.width

            if (height < 1)
                height = external.height

            if (dateTaken == 0L)
                dateTaken = external.dateTaken

            if (dateTaken < 1)
                dateTaken = System.currentTimeMillis()
        }

        /** Reads the EXIF data of the stream [s] into [image] (the stream helpers' form); the failure, if any */
        @JvmName("readExifDataOf")
        fun readExifData(image: ImageMetadata, s: InputStream, save: Boolean): ParseException? = image.readExifData(s, save)

        private fun ImageMetadata.readExifData(s: InputStream, save: Boolean = false): ParseException? {
            return try {
                val exif = ExifInterface(s)

                // Flips are kept apart from the rotation: TRANSPOSE becomes a horizontal flip plus
                // 270, and TRANSVERSE a horizontal flip plus 90.
                rotation = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                    ExifInterface.ORIENTATION_NORMAL -> 0
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> { flipHorizontal = true; 0 }
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> { flipVertical = true; 0 }
                    ExifInterface.ORIENTATION_TRANSPOSE -> { flipHorizontal = true; 270 }
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_TRANSVERSE -> { flipHorizontal = true; 90 }
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
                width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, width)
                height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, height)

                // Quarter turns swap the sides, e.g. EXIF 4000x3000 with ROTATE_90 gives width
                // 3000 and height 4000.
                if (rotation == 90 || rotation == 270) {
                    val width = this.width
                    this.width = height
                    height = width
                }

                var parseError: ParseException? = null
                // EXIF DateTime is parsed in the default time zone; a missing tag gives 0, which
                // lets copyMetadata supply a date.
                dateTaken = try {
                    exif.getAttribute(ExifInterface.TAG_DATETIME)?.let {
                        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(it)
                    }?.time ?: 0L
                } catch (e: ParseException) {
                    logException(Log.WARN, e)
                    parseError = e
                    0L
                }

                // uri.toFile needs a file: URI, which storeFromUri provides through asFileUri.
                if (save) {
                    try {
                        ExifInterface(uri.toFile()).run {
                            setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION))
                            setAttribute(ExifInterface.TAG_IMAGE_WIDTH, exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH))
                            setAttribute(ExifInterface.TAG_IMAGE_LENGTH, exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH))
                            saveAttributes()
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logException(Log.ERROR, e)
                    }
                }

                parseError
            } catch (e: ParseException) {
                logException(Log.WARN, e)
                e
            }
        }

        /**
         * Result of an import: where the stored image lives and how it should be shown.
         */
        class ImageMetadata(
            val uri: Uri,
            /** Stored as PNG (else JPEG), see storeFromUri */
            val isPng: Boolean,
            var width: Int,
            var height: Int
        ) {
            /**
             * Only copyMetadata sets orientation; rotation holds degrees, one of 0, 90, 180 or 270
             * when taken from EXIF.
             */
            var orientation = 0
            var rotation = 0
            var flipHorizontal = false
            var flipVertical = false
            var dateTaken = 0L
        }
    }

    /**
     * Every URI of this provider reports a generic image type.
     */
    override fun getType(uri: Uri): String = "image/*"

    /**
     * Every URI maps to the single file "image" in filesDir; it is created empty on first access
     * and observers of contentUri are notified.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        return try {
            val context = context!!
            val file = File(context.filesDir, "image")

            if (!file.exists()) {
                file.createNewFile()

                context.contentResolver?.notifyChange(contentUri, null)
            }

            // An unknown mode string raises IllegalArgumentException, which is not an IOException
            // and so is rethrown unchanged.
            val writeAccessMode = ParcelFileDescriptor.parseMode(mode)

            ParcelFileDescriptor.open(file, writeAccessMode)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e

            if (e is IOException) {
                logException(Log.ERROR, e)
                // An IOException is turned into FileNotFoundException, the exception type openFile
                // declares.
                throw FileNotFoundException(uri.path)
            } else
                throw e
        }
    }

    override fun onCreate(): Boolean {
        val context = context!!
        contentUri = "content://${context.packageName}/".asUri()
        return true
    }
}
