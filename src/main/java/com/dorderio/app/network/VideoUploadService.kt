/*
 * Adds uploaded or linked videos to a brand kit, and hands any intent without a brand kit context
 * to the parent FileUploadService. For a local file, handleIntent reads the video's metadata,
 * checks its length against Limits, uploads it with uploadWithDefaults and then calls
 * addToBrandKit; a remote URL goes straight to addToBrandKit. addToBrandKit posts a BrandKitFile
 * payload through FirestarterK, and handleUploadedSection then compares the server's record with
 * the request, sending a PATCH when the name or folder differ. finishUpload updates the cached
 * folder list and either shows a finished notification or selects the element for the editor, then
 * posts an items-updated event.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.RedirectActivity
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.getBrandKitVideoMap
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Limits
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.core.base.getFormattedTextResource
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.fetch
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.picasso
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

@StabilityInferred(parameters = 0)
class VideoUploadService : FileUploadService() {
    override val isUploadEnabled = false

    override val notificationText
            get() = getTextResource(R.string.uploading)

    override fun handleIntent(intent: Intent) {
        // The extra is an ordinal into BrandKitContext.entries; when it is missing the default of
        // -1 is dropped by takeIf, so context becomes null and the parent class handles the
        // intent.
        val context = intent.getIntExtra("argBrandKitContext", -1)
            .takeIf { it > -1 }
            ?.let(BrandKitContext.entries::get)
        val useInEditorAfterUpload = intent.getBooleanExtra("argUseInEditorAfterUploadToBrandKit", false)
        // With no extra the folder id is 0; it is passed on as h, which is both the cache key and
        // the parentId of the new file.
        val folderId = intent.getLongExtra("argFolderId", 0L)
        if (context == null) {
            super.handleIntent(intent)
        } else intent.getFile { file ->
            val remoteUrl = intent.getStringExtra("item")?.takeIf { it.isUrl }

            // The path is used as the notification key and for the display name, so a remote item
            // is tracked under its URL.
            val path = file?.path ?: remoteUrl.orEmpty()

            if (remoteUrl != null)
                // A remote URL is never probed for metadata, so width and height go in as 0, and
                // finishUpload then reads the dimensions from the thumbnail when the video is used
                // in the editor.
                addToBrandKit(this@VideoUploadService, intent, remoteUrl, path, 0, 0, context, folderId, useInEditorAfterUpload)
            else {
                showProgress(
                    path, getFormattedTextResource(R.string.trying_to_read_s, File(path).name),
                    observable = true,
                    halfDismiss = intent.getBooleanExtra("argVideoAssemblySkipped", !isVideoOrSompFlavor),
                    ongoing = true,
                    foreground = true
                )
                // The callback runs once the metadata has been read in the service scope; a null
                // info takes the zero fallback below.
                VideoProvider.getVideoInfo(path, scope) { info ->
                    // Missing metadata counts as zero duration and size
                    val (duration, width, height) = info?.let { Triple(it.duration, it.width, it.height) }
                        ?: Triple(0L, 0, 0)
                    // The file is rejected only when all three values are below 1, so a video with
                    // a duration but no frame size still goes ahead.
                    if (duration < 1 && width < 1 && height < 1)
                        showFailure(null, path, getTextResource(R.string.unable_open_file))
                    else {
                        val maxDurationMs = Limits.maxVideoDuration()

                        // maxDurationMs holds the duration limit in milliseconds; a limit of 0 or less
                        // disables the check, and only a duration strictly above a positive limit
                        // is rejected.
                        if (maxDurationMs in 1..<duration) {
                            // The limit is converted for the message, for example 60000 ms is
                            // shown as 60 seconds.
                            val videoMax = TimeUnit.MILLISECONDS.toSeconds(Limits.maxVideoDuration())

                            showFailure(null, path, getFormattedTextResource(R.string.videos_are_limited_to_no_longer_than_d_seconds, videoMax))
                        } else if (file != null) {
                            uploadWithDefaults(intent, file, path) {
                                addToBrandKit(this@VideoUploadService, intent, it, path, width, height, context, folderId, useInEditorAfterUpload)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * n becomes the file key, s is the local path or URL used for the name and notification
         * id, and h is the target folder id.
         */
        fun addToBrandKit(
            service: VideoUploadService,
            intent: Intent,
            n: String,
            s: String,
            width: Int,
            height: Int,
            context: BrandKitContext,
            h: Long,
            useInEditor: Boolean
        ) {
            val requestedFile = BrandKitFile()
            requestedFile.name = File(s).name

            service.showProgress(s,
                getFormattedTextResource(R.string.uploading_s, File(s).name),
                observable = true,
                halfDismiss = intent.getBooleanExtra("argVideoAssemblySkipped", !isVideoOrSompFlavor),
                ongoing = true,
                foreground = true
            )

            // This is the cached list of videos already in folder h, or null if that folder has
            // not been loaded.
            val cache = getBrandKitVideoMap(context)[h]

            val endpoint = BrandKitAssetType.VIDEO.buildEndpoint(context.isCompany)

            // With no cache the server is told the file is new; otherwise it goes one past the
            // highest cached position, with null positions counted as 0. For example, positions 2,
            // null and 5 give 6, and an empty list gives 1.
            if (cache == null)
                requestedFile.isNew = true
            else
                requestedFile.position = (cache.maxOfOrNull { it.position ?: 0 } ?: 0) + 1

            requestedFile.parentId = h
            requestedFile.key = n

            Analytics.logEvent("Add library ${BrandKitAssetType.VIDEO}", true, true)

            // The request is asynchronous; the reply, whether success or failure, goes to
            // handleUploadedSection.
            FirestarterK(service.scope, endpoint, requestedFile.getPayload().toJsonRequestBody(), ServerConfig.apiUrl()) { result: FirestarterResult<JSONObject> ->
                handleUploadedSection(result, requestedFile, h, service, endpoint, intent, s, width, height, cache, useInEditor, context)
            }
        }

        private suspend fun handleUploadedSection(
            result: FirestarterResult<JSONObject>,
            requestedFile: BrandKitFile,
            h: Long,
            service: VideoUploadService,
            endpoint: String,
            intent: Intent,
            s: String,
            width: Int,
            height: Int,
            cache: MutableList<BrandKitFile>?,
            useInEditor: Boolean,
            context: BrandKitContext
        ) {
            val json = result.result
            if (json != null) {
                BrandKitFile(json).let { fresh ->
                    requestedFile.isNew = false
                    requestedFile.position = fresh.position
                    // A match means the server stored the file as requested, so no second request
                    // is needed.
                    if (fresh.name == requestedFile.name && fresh.folderId == h) {
                        finishUpload(fresh, width, height, cache, useInEditor, service, s, context)
                    } else {
                        // Saved elsewhere than requested, so send the intended values again
                        FirestarterK(
                            service.scope,
                            "$endpoint/${fresh.id}",
                            requestedFile.getPayload().toJsonRequestBody(),
                            ServerConfig.apiUrl(),
                            method = MethodType.PATCH
                        ) { patched: FirestarterResult<JSONObject> ->
                            val element = patched.result?.let { BrandKitFile(it) } ?: fresh
                            finishUpload(element, width, height, cache, useInEditor, service, s, context)
                        }
                    }
                }
            } else if (result.isConnectionError) {
                service.showFailure(intent, s, text = getTextResource(R.string.please_check_your_connection))
            } else {
                service.showFailure(intent, s, text = getTextResource(R.string.could_not_access_your_brand_kit), action = FileAction.CONTACT)
            }
        }

        fun finishUpload(
            element: BrandKitFile,
            width: Int,
            height: Int,
            list: MutableList<BrandKitFile>?,
            useInEditor: Boolean,
            service: VideoUploadService,
            s: String,
            context: BrandKitContext
        ) {
            element.isAdded = true

            // Dimensions are copied only when both are positive, so the zeros used for remote URLs
            // leave the element's own values unchanged.
            if (width > 0 && height > 0) {
                element.dimensions.width = width
                element.dimensions.height = height
            }

            // Inserting at the front keeps the cached folder list current without a refetch; when
            // there is no cache, nothing is stored.
            list?.add(0, element)

            if (!useInEditor) {
                // The id comes from s, so the pending intent's request code and the notification
                // match per upload, and different uploads do not overwrite each other's
                // PendingIntent.
                val id = NotificationService.getNotificationId(s)

                // RedirectActivity receives the ADD_VIDEO target and the company flag as the
                // string "true" or "false".
                val pending = PendingIntent.getActivity(
                    service,
                    id,
                    AnkoInternals.createIntent(
                        service,
                        RedirectActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                            "index" to RedirectTarget.ADD_VIDEO.ordinal,
                            "item" to context.isCompany.toString()
                        )
                    ),
                    pendingIntentFlags
                )

                // The same pending intent serves both the notification tap and the "go to" action
                // button.
                service.showAction(
                    id = s,
                    text = getTextResource(R.string.finished),
                    contentIntent = pending
                ) { notificationBuilder ->
                    notificationBuilder.addAction(
                        R.drawable.ic_launch_24dp,
                        getFormattedTextResource(
                            R.string.go_to_s,
                            "'${getTextResource(if (context.isCompany) R.string.workspace_assets else R.string.my_assets)}'"
                        ),
                        pending
                    )
                }
            } else {
                // With known dimensions the element is selected at once; otherwise the thumbnail
                // is pinged while service.keepPinging allows, then fetched with Picasso so its
                // bitmap size can fill in the missing dimensions before selection.
                if (width > 0 && height > 0) {
                    element.selectElement(service, s, context)
                } else
                    ping(element.thumb!!, service, 45, service.keepPinging) { _ ->
                        picasso.load(element.thumb).fetch(service) { _, bitmap ->
                            if (bitmap != null) {
                                element.dimensions.width = bitmap.width
                                element.dimensions.height = bitmap.height
                            }
                            element.selectElement(service, s, context)
                        }
                    }
            }

            val type = BrandKitAssetType.VIDEO

            // This event is posted on both branches and carries the same notification id, so
            // listeners can reload the video assets.
            Event(
                "cmdBrandKitItemsUpdated",
                id = NotificationService.getNotificationId(s),
                data = type,
                flag = true
            ).postDelayed(0L)
        }

        fun BrandKitFile.selectElement(
            service: VideoUploadService,
            s: String,
            context: BrandKitContext
        ) {
            // The progress notification is removed before the selection event is posted, since in
            // the editor flow no finished notification is shown.
            service.hideNotification(s, true)
            Event("cmdBrandKitElementSelected", data = this, context = context, flow = MediaPickingFlow.EDITOR_VIDEO).postDelayed(0L)
        }
    }

}
