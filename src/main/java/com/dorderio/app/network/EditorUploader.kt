/*
 * Uploads a batch of picked media files in the background and reports the outcome through posted
 * Event objects. startUploads creates a pool in which one producer claims the next pending photo
 * and hands it through a one-slot queue to one consumer, which prepares a resized, rotated file
 * and uploads it. Each completed upload is then either confirmed through the successasync request
 * or marked with its URL. Once no photo is in flight, finishUploads posts cmdPhotoUploaded for
 * each uploaded photo and stops the uploader. The photo lists and notStarted are changed under
 * lock, while stopped is volatile and read without it.
 */
package com.dorderio.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.ErrnoException

import com.dorderio.app.Dorderio
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.addUploader
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.removeUploader
import com.dorderio.app.utilities.uploadCacheDir
import com.dorderio.app.utilities.getFileExtension
import com.dorderio.app.utilities.scaleBitmap
import com.dorderio.app.utilities.rotate as rotateAndFlip
import com.dorderio.app.utilities.saveBitmapToFile
import com.dorderio.app.utilities.showFileError
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.uploadFileToS3WithDefaults
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getBooleanResource
import com.dorderio.core.base.getDisplayMetrics2
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

import java.io.File
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.FormBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * If scrapbookId is not null, each finished upload is reported by calling "upload/successasync",
 * otherwise the uploaded URL is set on the media directly.
 */
class EditorUploader(
    context: Context,
    selectedPhotos: List<Media>,
    val resizingLogic: PhotoResizingLogic,
    val scrapbookId: String?,
    val flow: MediaPickingFlow,
    val brandKitContext: BrandKitContext? = null,
    val eventTag: String? = null
) {
    /**
     * Chooses how getRightlySizedImgFromAssetWithFilename sizes the file: Original keeps the pixel
     * size, Editor uses 2048 as its side limit, and Base64Thumb derives its limit from the screen.
     */
    enum class PhotoResizingLogic {
        Editor, Original, Base64Thumb
    }

    /**
     * Set from getUserHash in startUploads and used as the prefix of every temporary upload
     * filename.
     */
    var sessionId : String? = null
    private var context = context.applicationContext
    /**
     * Read by the pool threads, progress callbacks and coroutines without taking lock, so the
     * write in stop must be visible to them at once.
     */
    @Volatile
    private var stopped = false
    /**
     * A copy-on-write list, so the progress callback and the producer can iterate it while
     * finishUploads clears it.
     */
    private val selectedPhotos = CopyOnWriteArrayList(selectedPhotos)
    /**
     * Photos whose upload and follow-up step succeeded; added only under lock.
     */
    private val uploadedPhotos = ArrayList<Media>()
    /**
     * Photos claimed by the producer and not yet finished; the batch counts as done when a success
     * leaves this empty.
     */
    private val currentlyUploadedPhotos = ArrayList<Media>()
    private val lock = Any() // SYNCHRONIZE USING THIS OBJECT
    /**
     * Number of consumer threads; the pool gets one more thread for the producer.
     */
    private val threadCount = 1
    /**
     * Incremented per upload so filenames created in the same millisecond still differ, and
     * decremented again when an upload fails.
     */
    private val uploadCounter = AtomicInteger(0)
    /**
     * Capacity 1 makes the queue a hand-off: the producer blocks in put until the consumer has
     * taken the previous photo.
     */
    private val uploadQueue: ArrayBlockingQueue<Media> =
        ArrayBlockingQueue(1)
    /**
     * Stays true until the pool has been started, and stop sets it back to true.
     */
    private var notStarted = true // synchronize
    /**
     * Created lazily in startUploads; shutdownNow in allPhotosUploaded and stop interrupts threads
     * blocked in put or take.
     */
    private var threadPool : ExecutorService? = null
    /**
     * Holds the start time until allPhotosUploaded replaces it with the elapsed time.
     */
    private var startTimeMillis = 0L

    /**
     * Builds one entry per photo for finishUploads: photos that need no upload are added as
     * prepared, uploaded ones get a small ANDROID record with their platformPhotoId, and
     * uploadable photos that never finished are left out.
     */
    private fun appendPhotoDetails(item: Media, array: JSONArray) {
        if (!item.isUploadable()) {
            // Photos that don't need uploading are sent as they are
            array.put(item.prepareOnlinePhotoDictionaryForSending())
        } else if (item in uploadedPhotos) {
            val d = JSONObject()
            d.put("type", "ANDROID")
            d.put("id", item.platformPhotoId)
            d.put("date", item.epochDate.toString())
            val description = item.description

            // Null, empty or whitespace-only descriptions are left out of the record.
            if (!description.isNullOrBlank()) {
                d.put("comment", item.description)
            }

            array.put(d)
        }
    }

    /**
     * Matches a cancel command to this batch. With a payload, any value shared between the payload
     * list and the selected photos' willReplaceSvgId values stops the upload; without one, the
     * event text must equal eventTag. Example: payload ["a1"] and a selected photo with
     * willReplaceSvgId "a1" lead to stop(true). A payload that is not a List counts as empty and
     * matches nothing.
     */
    fun onEvent(event: Event) {
        if (event.command == "cmdPhotoUploadCancel") {
            val payload = event.payload
            val cancelAllUploads = if (payload != null)
                (payload as? List<*> ?: emptyList<Any>())
                    .intersect(selectedPhotos.map { it.willReplaceSvgId }).isNotEmpty()
            else
                event.text == eventTag

            if (cancelAllUploads)
                // A silent stop posts no cmdPhotoUploadCancelled events for the photos.
                stop(true)
        }
    }

    /**
     * Takes lock because the success paths run in coroutines while the producer reads the list in
     * nextPhotoToUpload.
     */
    private fun addUploadedPhoto(uploadedPhoto: Media) {
        synchronized(lock) {
            uploadedPhotos += uploadedPhoto
        }
    }

    /**
     * Called with lock held once the in-flight list is empty. Example: a start of 1000 ms and an
     * end of 4500 ms give 3500, logged as 3.5 seconds.
     */
    private fun allPhotosUploaded() {
        startTimeMillis = System.currentTimeMillis() - startTimeMillis
        Logger2.d("ALL PHOTOS FINISHED in ${startTimeMillis / 1000.0} seconds!!!")
        // Interrupts the producer, which otherwise keeps polling for photos, and any consumer
        // blocked in take.
        threadPool!!.shutdownNow()

        // finishUploads is deferred rather than run inside the caller's synchronized block.
        runDelayed(0L) {
            finishUploads()
        }
    }

    /**
     * Confirms one uploaded file by its storage key for scrapbookId, and on success copies photoId
     * and tempLink onto the media. A missing field makes getString throw, which
     * processFinishedUpload catches and turns into a stopped batch.
     */
    private suspend fun callUploadAsyncForPhoto(item: Media, threadNum: Int, key: String) {
        if (stopped) return

        Logger2.d("triggering successAsync for assetId: ${item.assetId}" + "on thread: $threadNum")

        val responseJson: JSONObject? =
            Dorderio.repository.request(
                "upload/successasync",
                FormBody.Builder()
                    .apply {
                        add("type", "me")
                        add("bucket", "uploads.example")
                        add("key", key)
                        // Only reached when scrapbookId is non-null, as checked in
                        // processFinishedUpload.
                        add("scrapbookId", scrapbookId!!)
                    }
                    .build()
            ).body as JSONObject?

        val photoId: String

        // A null body, or a success flag that is absent or false, counts as failure.
        if (responseJson != null && responseJson.optBoolean("success")) {
            val data = responseJson
            photoId = data.getString("photoId")
            item.platformPhotoId = photoId
            item.uploadAsyncResponse = data.toString()

            val imgUrl = data.getString("tempLink")
            item.url = imgUrl

            // The temporary link serves as both the full and the thumbnail URL.
            item.thumbUrl = item.url

            addUploadedPhoto(item)
        } else {
            Logger2.reportException(Exception("upload/successasync returned no success for flow: $flow"))
            item.progress = 0f
            // Releasing the item before stop keeps the in-flight list from holding a photo that
            // will not finish.
            removeFromUploading(item)
            stop(false)
            return
        }

        removeFromUploading(item)

        // Only the success that empties the in-flight list triggers completion; the others just
        // return.
        synchronized(lock) {
            if (currentlyUploadedPhotos.isEmpty()) {
                allPhotosUploaded()
            }
        }
    }

    /**
     * Runs once the batch completes, or straight from startUploads when nothing needs uploading.
     * JSON errors while filling the array are only logged.
     */
    private fun finishUploads() {
        val photosWithUploadData = selectedPhotos
        val array = JSONArray()

        try {
            for (item in photosWithUploadData) {
                appendPhotoDetails(item, array)
            }
        } catch (e: JSONException) {
            Logger2.logThrowable(e)
        }

        // Emptying selectedPhotos before stop(false) means stop finds no photos and posts no
        // cmdPhotoUploadCancelled events after a finished batch.
        photosWithUploadData.clear()

        // uploadedPhotos is not cleared, so it still holds every result when the events are
        // posted.
        if (uploadedPhotos.isNotEmpty()) {
            for (uploadedPhoto in uploadedPhotos) {
                Event(
                    "cmdPhotoUploaded",
                    text = eventTag,
                    brandKitContext = brandKitContext,
                    media = uploadedPhoto,
                    mediaPickingFlow = flow
                ).postDelayed(0L)
            }

        } else {
            Logger2.d("No uploaded photos, unable to send cmdPhotoUploaded")
        }

        stop(false)
    }

    /**
     * Must be called with lock held, as the producer does. Walks selectedPhotos in order and
     * claims the first uploadable photo that is neither finished nor in flight, adding it to
     * currentlyUploadedPhotos before returning so the next call skips it.
     */
    private fun nextPhotoToUpload(): Media? {
        Logger2.d("trying to get next photo to upload")

        if (stopped) return null

        for (item in selectedPhotos) {
            if (item !in uploadedPhotos && item !in currentlyUploadedPhotos && item.isUploadable()) {
                currentlyUploadedPhotos += item
                Logger2.d("got one: ${item.assetId}")
                return item
            }
        }

        Logger2.d("didn't get one")

        return null
    }

    /**
     * Used when no scrapbookId is set. For a YouTube video the uploaded file was its thumbnail, so
     * the URL replaces thumbUrl; for other media it replaces url.
     */
    private fun markUploaded(imgUrl: String, threadNum: Int, item: Media) {
        if (item.type == Media.typeYouTubeVideo) {
            item.thumbUrl = imgUrl
        } else {
            item.url = imgUrl
        }

        addUploadedPhoto(item)

        // Adding to uploadedPhotos before removing from the in-flight list keeps the photo from
        // looking unclaimed to nextPhotoToUpload in between.
        removeFromUploading(item)

        Logger2.d("thread: $threadNum, currentlyUploadedPhotos: ${currentlyUploadedPhotos.size}")

        synchronized(lock) {
            if (currentlyUploadedPhotos.isEmpty()) {
                allPhotosUploaded()
            }
        }
    }

    /**
     * Each removal takes lock, so the emptiness checks the callers make afterwards see a
     * consistent list.
     */
    private fun removeFromUploading(uploadedPhoto: Media) {
        synchronized(lock) {
            Logger2.i("currently uploaded photos before remove: ${currentlyUploadedPhotos.size}")

            currentlyUploadedPhotos -= uploadedPhoto

            Logger2.i("currently uploaded photos after remove: ${currentlyUploadedPhotos.size}")
        }
    }

    /**
     * Runs on the consumer thread for one claimed photo: it builds a unique filename, prepares the
     * file and starts the upload, whose completion callback moves the follow-up work into a
     * coroutine.
     */
    private fun uploadPhoto(threadNum: Int, item: Media) {
        // Chooses the follow-up step for a completed upload. Any error other than cancellation
        // resets the photo's progress, releases it from the in-flight list and stops the batch.
        // Cancellation is rethrown so it is not treated as an upload failure.
        suspend fun processFinishedUpload(
            imgUrl: String,
            key: String,
            uploader: EditorUploader,
            item: Media,
            threadNum: Int
        ) {
            try {
                if (uploader.scrapbookId != null) {
                    uploader.callUploadAsyncForPhoto(item, threadNum, key)
                } else {
                    uploader.markUploaded(imgUrl, threadNum, item)
                }
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Logger2.log(6, t)
                item.progress = 0f
                uploader.removeFromUploading(item)
                uploader.stop(false)
            }
        }

        Logger2.d("consumer thread $threadNum got the photo")

        if (stopped) return

        val currentUploadCount = uploadCounter.incrementAndGet()

        val ext = item.getFileExtension()
        // Example: sessionId "abc", millis 123456, count 3 and extension "jpg" give
        // "abc-1234563.jpg".
        val filename = "$sessionId-${System.currentTimeMillis()}$currentUploadCount.$ext"

        // Preparing the file holds lock, so the producer and the finishing coroutines wait while
        // the image is decoded, scaled and saved.
        val photoFile = synchronized(lock) {

            val tempPhotoFile = getRightlySizedImgFromAssetWithFilename(context, item, resizingLogic, filename)

            // A missing file stops the whole batch rather than skipping this photo.
            if (tempPhotoFile == null || tempPhotoFile.exists() == false) {
                stop(false)

                Logger2.e(Exception("Upload file null or doesn't exist: ${tempPhotoFile?.absolutePath}, resizingLogic: $resizingLogic, filename: $filename"))

                runDelayed(0L) {
                    context.showToastRes(R.string.failed_to_load_image)
                }

                return@synchronized null
            }

            tempPhotoFile
        } ?: return
        // One flag per tenth of progress, 0 through 10, so each tenth is logged once. Example:
        // progress 0.37 gives interval 3 and percentage 37.
        val loggedIntervals = BooleanArray(11)

        // Progress events are posted only when the whole-number percentage changes.
        var lastPercentageLogged: Int = -1

        Logger2.d("currentUploadCount = $currentUploadCount")

        uploadFileToS3WithDefaults(
            getLifecycleScope(context),
            photoFile,
            "original",
            false,
            ext.substringAfterLast("."),
            "uploads.example",
            "virginia",
            onProgress = onProgress@ { progress ->
                item.progress = progress

                val percentage = (progress * 100).toInt()

                val progressInterval = (progress * 10).toInt()

                if (progressInterval < loggedIntervals.size && !loggedIntervals[progressInterval]) {
                    loggedIntervals[progressInterval] = true
                    Logger2.d("$threadNum: Image $currentUploadCount progress: ${progress * 100}%, ${item.mediaId}")
                }

                if (percentage != lastPercentageLogged) {
                    lastPercentageLogged = percentage

                    val photos = selectedPhotos
                    val photoCount = photos.size

                    // Averages the progress of all selected photos, including ones that need no
                    // upload. Example: two photos at 0.5 and 0 give 0.25, sent as arg1 25.
                    val totalProgress =
                        photos.map { it.progress }
                            .sum().div(photoCount)

                    Logger2.i("totalProgress: $totalProgress")

                    Event(
                        "cmdPhotoUploadProgressUpdate",
                        arg1 = (totalProgress * 100f).toInt(),
                        brandKitContext = brandKitContext,
                        mediaPickingFlow = flow
                    ).postDelayed(0L)
                }

                // The callback returns false once the batch has stopped.
                stopped.not()
            }
        ) { fileUpload, imgUrl, key, isCancellationException ->
            when (fileUpload) {
                FileUpload.COMPLETED -> {
                    // The follow-up request runs in an IO coroutine rather than inside the upload
                    // callback.
                    launchInScope(context, getLifecycleScope(context), ioDispatcher) {
                        try {
                            processFinishedUpload(imgUrl, key, this@EditorUploader, item, threadNum)
                        } catch (c: CancellationException) {
                            throw c
                        } catch (t: Throwable) {
                            Logger2.log(6, t)
                            item.progress = 0f
                            removeFromUploading(item)
                            stop(false)
                        }
                    }
                }
                // A failed upload releases the photo and stops the batch; the counter decrement
                // lets the next filename reuse the number.
                FileUpload.FAILED -> {
                    removeFromUploading(item)

                    uploadCounter.decrementAndGet()
                    Logger2.reportException(Exception("FileUpload.FAILED when uploading for flow: $flow, " + "fallback failed too"))

                    context.showToastRes(R.string.failed_to_upload_selected_image_please_try_again)

                    stop(false)
                }
                // A cancelled upload leaves the photo in currentlyUploadedPhotos, so the in-flight
                // list stays non-empty.
                FileUpload.CANCELED -> {
                    Logger2.d("Media upload cancelled, doing nothing")
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * addUploader registers this instance before any work starts, and the pool is created from a
     * deferred block.
     */
    fun startUploads() {
        sessionId = getUserHash()

        addUploader(this)
        Logger2.i("STARTING UPLOADS")
        startTimeMillis = System.currentTimeMillis()

        // With nothing to upload, the batch finishes at once and the pool is never created. In
        // that case stop() still runs once, because stopped is still false.
        if (selectedPhotos.isEmpty() || selectedPhotos.all { !it.isUploadable() }) {
            finishUploads()
            return
        }

        if (!stopped) {
            runDelayed(0L) {
                synchronized(lock) {
                    // Checking notStarted under lock keeps repeated calls from creating a second
                    // pool.
                    if (notStarted && !stopped) {
                        threadPool = Executors.newFixedThreadPool(threadCount + 1)
                        // Producer task: claims photos one at a time and blocks while the queue is
                        // full; when nothing is claimable it keeps polling until stopped.
                        threadPool!!.submit {
                            // continually finds photos that haven't been picked yet
                            while (true) {
                                val photoToUpload = synchronized(lock) { nextPhotoToUpload() }
                                if (photoToUpload != null) {
                                    uploadQueue.put(photoToUpload)
                                    Logger2.d("photo added: ${photoToUpload.fileUrl}")
                                } else {
                                    if (stopped) break
                                    Thread.sleep(0)
                                }
                            }
                            Logger2.d("producer going away (finishing)")
                        }

                        // continually takes photos from queue as they come and uploads
                        for (n in 0 until threadCount) {
                            // Consumer task: uploads photos strictly one after another; a photo
                            // taken after stop is dropped without uploading.
                            threadPool!!.submit {
                                while (true) {
                                    val photoToUpload = uploadQueue.take()
                                    if (stopped) break
                                    uploadPhoto(n, photoToUpload)
                                }
                                Logger2.d("consumer $n going away (finishing)")
                            }
                        }
                        notStarted = false
                    }
                }
            }
        }
    }

    /**
     * Called from failures, cancel events and finishUploads alike. Unless cancelledSilently, it
     * posts cmdPhotoUploadCancelled for each remaining selected photo, then unregisters the
     * uploader and, in a coroutine, deletes the upload cache directory and shuts the pool down.
     */
    fun stop(cancelledSilently: Boolean) {
        synchronized(lock) {
            // notStarted and stopped guard against a second stop running its side effects again.
            // stopped is set to true in the block, so later calls do nothing.
            if (!notStarted || !stopped) {
                Logger2.d("EditorUploader.stop()")
                if (cancelledSilently) {
                    Logger2.d("EditorUploader stopped silently (probably as part of deleting element)")
                } else if (selectedPhotos.isNotEmpty()) {
                    selectedPhotos.forEach {
                        Event(
                            "cmdPhotoUploadCancelled",
                            text = eventTag,
                            brandKitContext = brandKitContext,
                            media = it,
                            mediaPickingFlow = flow
                        ).postDelayed(0L)
                    }

                } else {
                    Logger2.d("No photos, unable to send cmdPhotoUploadCancelled")
                }

                removeUploader(this)

                stopped = true

                launchInScope {
                    uploadCacheDir()?.deleteRecursively()
                    threadPool?.shutdownNow()
                }

                // With both flags true, later stop calls do nothing and startUploads creates no
                // pool.
                notStarted = true
            }
        }
    }

    companion object {
        enum class Aspect { FIT, FILL }

        /**
         * Scales both sides by one factor, keeping the aspect ratio, and returns this when both
         * sides already fit within maxSide. FIT uses the smaller ratio, FILL the larger. Example:
         * 10000x1000 with fit(2048, FILL) has ratios 0.2048 and 2.048, giving 20480x2048;
         * fit(4096, FIT) then has ratios 0.2 and 2, giving 4096x409.6.
         */
        fun Size.fit(maxSide: Float, aspect: Aspect): Size {
            val widthRatio: Float
            val height: Float

            if (currentWidth >= currentHeight) {
                if (currentWidth <= maxSide && currentHeight <= maxSide) {
                    return this
                }

                widthRatio = maxSide / currentWidth
                height = currentHeight
            } else {
                if (currentHeight <= maxSide && currentWidth <= maxSide) {
                    return this
                }

                widthRatio = maxSide / currentWidth
                height = currentHeight
            }

            val heightRatio = maxSide / height
            val scale = when (aspect) {
                Aspect.FIT -> minOf(widthRatio, heightRatio)
                Aspect.FILL -> maxOf(widthRatio, heightRatio)
            }

            val newHeight = currentHeight * scale
            val newWidth = currentWidth * scale

            return Size(
                newWidth,
                newHeight
            )
        }

        /**
         * Returns the file to upload for one media item, or null after showing an error. YouTube
         * videos use their thumbnail file, and unrotated Original photos and SVGs use the source
         * file as is. Everything else is decoded, scaled, rotated or flipped and saved under
         * filename in the upload cache directory.
         */
        fun getRightlySizedImgFromAssetWithFilename(
            context: Context,
            photo: Media,
            resize: PhotoResizingLogic,
            filename: String
        ): File? {
            val fileUrl: URL

            if (photo.type == Media.typeYouTubeVideo) {
                return if (photo.thumbUrl!!.startsWith("file:"))
                    File(URL(photo.thumbUrl!!).toURI())
                else
                    File(photo.thumbUrl!!)
            }

            // && binds before ||, so an SVG takes this path whatever the resizing logic or
            // orientation.
            if (resize == PhotoResizingLogic.Original && photo.orientation == 0 && !photo.flippedHorizontally && !photo.flippedVertically || photo.confirmedExtension == "svg") {
                return if (photo.fileUrl!!.startsWith("file:"))
                    File(URL(photo.fileUrl!!).toURI())
                else
                    File(photo.fileUrl!!)
            }

            val bitmapOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // A file: URL is opened as is, and a plain path is turned into a file URL, so both go
            // through openStream.
            fileUrl = if (photo.fileUrl!!.startsWith("file:"))
                URL(photo.fileUrl)
            else
                File(photo.fileUrl!!).toURI().toURL()

            var myBitmap: Bitmap? = null

            try {
                // use closes the stream. The return null inside it leaves the whole function, and
                // the finally block still runs.
                myBitmap = fileUrl.openStream().use {
                    try {
                        BitmapFactory.decodeStream(it)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (t: Throwable) {
                        Logger2.e(Exception("Failed to get image file, exc following, ${photo.size}", t))

                        runDelayed(0L) {
                            // ErrnoException gets the contact dialog when the context leads to an
                            // activity, and the generic file error otherwise.
                            if (t is ErrnoException) {
                                val activity = context.getActivity()

                                if (activity != null) {
                                    activity.showContactErrorDialog("editor_error", t)
                                } else {
                                    context.showFileError()
                                }
                            } else {
                                context.showToastRes(R.string.the_selected_file_seems_to_be_missing)
                            }
                        }


                        return null
                    }
                }

                // Base64Thumb example: a phone screen of 1080x2400 gives min(1024, 2400) = 1024.
                val maxSide = when (resize) {
                    PhotoResizingLogic.Original -> Float.MAX_VALUE
                    PhotoResizingLogic.Editor -> 2048f
                    PhotoResizingLogic.Base64Thumb -> {
                        val dm = getDisplayMetrics2()

                        val m = maxOf(dm.widthPixels, dm.heightPixels).toFloat()

                        if (getBooleanResource(R.bool.is_tablet)) minOf(1280f, m) else minOf(1024f, m)
                    }
                }

                val rotate = photo.orientation == 90 || photo.orientation == 270

                val targetSize = if (resize == PhotoResizingLogic.Original) {
                    Size(photo.size.currentWidth, photo.size.currentHeight)
                } else {
                    // Example for Editor: 4000x3000 with maxSide 2048 becomes 2730.7x2048 after
                    // FILL, and the FIT step at 4096 leaves it unchanged.
                    photo.size.fit(maxSide, Aspect.FILL).fit(maxSide*2, Aspect.FIT)
                }

                // If either side would grow, both sides are reset to the source size.
                if (targetSize.currentWidth > photo.size.currentWidth || targetSize.currentHeight > photo.size.currentHeight) {
                    // Don't scale up
                    targetSize.currentWidth = photo.size.currentWidth
                    targetSize.currentHeight = photo.size.currentHeight
                }

                // Scaling is skipped when the size is unchanged and no quarter turn is needed.
                if (resize != PhotoResizingLogic.Original && targetSize != photo.size || rotate) {
                    // Scale the bitmap to the target size, swapping the sides if it will be rotated
                    myBitmap = if (rotate)
                        myBitmap?.scaleBitmap(targetSize.currentHeight.toInt(), targetSize.currentWidth.toInt())
                    else
                        myBitmap?.scaleBitmap(targetSize.currentWidth.toInt(), targetSize.currentHeight.toInt())
                }

                // Orientation and flips are applied after scaling, to the smaller bitmap.
                if (photo.orientation != 0 || photo.flippedHorizontally || photo.flippedVertically) {
                    myBitmap = myBitmap?.rotateAndFlip(photo.orientation, photo.flippedHorizontally, photo.flippedVertically)
                }

                // A null decode result reaches myBitmap!! here and is handled by the outer catch,
                // which shows a missing-file toast and returns null.
                return uploadCacheDir()?.saveBitmapToFile(myBitmap!!, filename,
                    if (resize == PhotoResizingLogic.Original)
                        95
                    else
                        90)

            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Logger2.e(Exception("Failed to get image file, exc following, ${photo.size}", t))

                runDelayed(0L) {
                    context.showToastRes(R.string.the_selected_file_seems_to_be_missing)
                }

                return null
            } finally {
                // Runs after the bitmap has been saved and on every error path; only the last
                // bitmap assigned to myBitmap is recycled here.
                myBitmap?.recycle()
                myBitmap = null
            }
        }
    }
}
