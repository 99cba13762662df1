/*
 * Exports a project's pages as a file (PDF, images, video or document) and then offers it as a
 * download, reports it to a print order, or shares it to another app. startDownload reads the
 * intent, builds a request key, stores an OnDownload record under that key and picks a path.
 * Server rendering posts an order, polls the returned URL in pingDownload, and so reaches
 * startDownloadOrShareDirectly. Client rendering draws each page in an offscreen WebView and
 * reaches the same method with local files, or resends the intent with force_server_render when a
 * page fails. The companion's delayed* fields and delayingShare are shared by every instance; they
 * let a send-to-app export start early and be held back, released or cancelled by a later intent,
 * and they silence its notifications while it is held.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import com.dorderio.app.ServerConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Margins
import com.dorderio.app.model.Page
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ProgressInfo
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.PageDimensions as RenderSize
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.VideoExport
import com.dorderio.app.utilities.canUpgradeToBusiness
import com.dorderio.app.utilities.hasPdfEditor
import com.dorderio.app.utilities.isFreeUser as isFreeTier
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.isPrintPartner
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.app.utilities.parseSvg
import com.dorderio.core.util.normalizeUrl
import com.dorderio.app.utilities.pingUntilReady
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.fromPixels as pxToUnit
import com.dorderio.app.utilities.shareTo as shareToApp
import com.dorderio.app.utilities.toPixels as unitToPx
import com.dorderio.app.utilities.toPixels as unitToPxAt
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.appCacheFolder
import com.dorderio.core.base.formatStringOf
import com.dorderio.core.base.getBooleanPref
import com.dorderio.core.base.preferences
import com.dorderio.core.base.putJson
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.deleteOutputFile
import com.dorderio.core.util.fileNameFromUrl
import com.dorderio.core.util.getJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.layoutKeyOf
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.runIn
import com.dorderio.core.util.toJson
import com.dorderio.core.util.webViewMutex
import com.dorderio.presentations.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * FileDownloadService subclass that swaps in print-order event names and export-specific progress
 * texts, and intercepts the notification hooks while an export is held back.
 */
class DownloadProjectService : FileDownloadService() {
    /**
     * State here outlives any one service instance, so a second intent can find and act on an
     * export that an earlier intent started.
     */
    companion object {
        /**
         * Set by shareTo as soon as the intent is built, reset to false by createIntent and
         * overwritten by startDownload; showsProgress returns its negation, so no progress is
         * shown while a share is being delayed.
         */
        var delayingShare = false

        /** A download waits to run; deleting the raw PDF it was for clears it (Project.deleteProject). */
        var pendingDownload = false

        /**
         * Project remote id and first page id of the export being held back, set in startDownload
         * only when delay_sharing is on; together with delayedUri they make notifyResult and
         * notifyComplete finish quietly instead of notifying.
         */
        var delayedProjectId: String? = null
        var delayedPageId: Long? = null
        /**
         * Filled by the notifyProgress override once a held-back export reports progress;
         * receiveIntent releases or cancels an export only while this is non-null.
         */
        var delayedUri: String? = null
        /**
         * Set by startDownloadOrShareDirectly when a Wattpad result arrives for the held export,
         * and cleared whenever startDownload prepares a new request.
         */
        var delayedUrl: String? = null

        val mutex = Mutex()

        /**
         * startDownload reads these extras: shrink becomes wantsMaximizedPdfs, which also forces
         * server rendering for a PDF, and split becomes wantsPdfPagesSplitIntoImages; both are
         * part of the request key.
         */
        fun addShrinkAndSplit(intent: Intent, shrink: Boolean, split: Boolean): Intent =
            intent.putExtra("shrink", shrink).putExtra("split", split)

        /**
         * Returns a size only for the two Wattpad packages; any other package gets null and no
         * size extras.
         */
        fun coverSizeFor(packageName: String): CoverSize? {
            val isWattpad = packageName == App.WATTPAD.packageName || packageName == App.WATTPAD_BETA.packageName

            return if (isWattpad) {
                // Picks the first flattened format whose key contains the Wattpad layout key and
                // that has a unit, so the unit used below is never null when a format is found.
                val f = Dorderio.formatsRepository.getFlattenedFormats().firstOrNull { f ->
                    f.key?.contains(layoutKeyOf(App.WATTPAD)) == true && f.unit != null
                }

                // Each value falls back on its own. With no matching format the result is 512 by
                // 800 in "px" with format id 0; an id that isn't numeric also gives 0.
                CoverSize(f?.width ?: 512f, f?.height ?: 800f, f?.unit ?: "px", f?.id?.toLongOrNull() ?: 0L)
            } else
                null
        }

        /**
         * Builds the plain export intent. The format travels as its ordinal and startDownload
         * indexes Format.values() with it. The project travels serialized under argProject, where
         * projectFrom reads it.
         */
        fun createIntent(
            context: Context,
            project: Project,
            format: Format,
            quality: String,
            transparent: Boolean,
            pages: IntArray?
        ): Intent {
            // A plain export is never a delayed share, so the shared flag is cleared here, before
            // the service receives the intent.
            delayingShare = false
            return context.intentFor<DownloadProjectService>(
                "argProject" to project.serialize(),
                "format" to format.ordinal,
                "quality" to quality,
                "transparent" to transparent,
                "pages" to pages
            )
        }

        /**
         * Adds the share target and delay flag. The companion flag is updated right away, so
         * showsProgress already reflects the delay before the intent reaches the service.
         */
        fun shareTo(intent: Intent, packageName: String, intentAction: String?, delaySharing: Boolean): Intent {
            delayingShare = delaySharing
            val i = intent.putExtra("share_to_package", packageName).putExtra("delay_sharing", delaySharing)
            // A custom action is only added when given; shareToApp always passes null.
            if (intentAction != null)
                i.putExtra("custom_intent_action", intentAction)

            // For Wattpad the cover size, converted to pixels, becomes the width and height
            // extras, which renderOnServer sends instead of the page's own size. putExtra returns
            // the same Intent, so writing to intent here also changes i.
            coverSizeFor(packageName)?.let { size ->
                val pxW = unitToPx(size.unit, size.width)
                val pxH = unitToPx(size.unit, size.height)
                intent.putExtra("width", pxW).putExtra("height", pxH)
            }
            return i
        }

        /**
         * Shares to a known app with no custom intent action; by default the share is not delayed.
         */
        fun shareToApp(intent: Intent, app: App, delaySharing: Boolean = false): Intent =
            shareTo(intent, app.packageName, null, delaySharing)

        /**
         * Extension form of addShrinkAndSplit, for chaining on an Intent.
         */
        fun Intent.putShrinkSplit(shrink: Boolean, split: Boolean): Intent = addShrinkAndSplit(this, shrink, split)

        /** [intent] with the shrink and split options of a PDF export (see [addShrinkAndSplit]). */
        fun withOptions(intent: Intent, shrink: Boolean, split: Boolean): Intent = addShrinkAndSplit(intent, shrink, split)

        /** The page size a send-to-app export is rendered at: the app's size limit, null when it sets none. */
        fun findPageSize(sizeLimit: Int?): Int? = sizeLimit?.takeIf { it > 0 }

        /**
         * The intent that stops the held-back send-to-app export of [pages] of [project] (the
         * editor's project by default); receiveIntent cancels it when it matches the delayed one.
         */
        fun cancelSendingToApp(
            context: Context,
            format: Format,
            pages: IntArray,
            project: Project? = (context as? com.dorderio.app.activity.main.DesignEditorActivity)?.project
        ): Intent = context.intentFor<DownloadProjectService>(
            "format" to format.ordinal,
            "pages" to pages,
            "cancel_delayed_sharing" to true
        ).apply { if (project != null) putExtra("argProject", project.serialize()) }

        /** [intent] shared to [app] once the file is ready (see [shareToApp]). */
        fun putSendToApp(intent: Intent, app: App): Intent = shareToApp(intent, app)

        /** The bleed and slug of [intent]'s export (see [setBleed]). */
        fun putBleed(intent: Intent, bleed: Margins?, slug: Margins?) = setBleed(intent, bleed, slug)

        /**
         * Extension form of shareTo, for chaining on an Intent.
         */
        fun Intent.putShareExtras(packageName: String, intentAction: String?, delaySharing: Boolean): Intent =
            shareTo(this, packageName, intentAction, delaySharing)

        /**
         * Always writes bleed_type, so any call turns bleed on for the server request ("bleed" =
         * "y") and adds bleed and slug to the request key. The type is "auto" by default exactly
         * when no bleed is given, otherwise "manual".
         */
        fun setBleed(
            intent: Intent,
            bleed: Margins? = null,
            slug: Margins? = null,
            match3MmDtpBleedToSlug: Boolean = bleed == null
        ) {
            intent
                .putExtra("bleed_type", if (match3MmDtpBleedToSlug) "auto" else "manual")
                .putExtra("bleed", bleed)
                .putExtra("slug", slug)
        }
    }

    /** A page size to export at instead of the page's own: width and height in [unit], plus bleed. */
    class PageSize(val width: Float, val height: Float, val bleed: Float, val unit: String)

    /**
     * Target size for a send-to-app cover, in unit; formatId holds the matched format's id, or 0.
     */
    class CoverSize(val width: Float, val height: Float, val unit: String, val formatId: Long) {
        /**
         * Both sides are converted to pixels and compared with ==, so a page matches only when its
         * converted width and height equal the cover's exactly.
         */
        fun matches(page: Page): Boolean =
            unitToPx(unit, width) == unitToPx(page.unit, page.width.toFloat()) &&
                    unitToPx(unit, height) == unitToPx(page.unit, page.height.toFloat())
    }

    /**
     * Per-request flags set by startDownload, or by receiveIntent on release; the progress texts
     * and isPrintOrderProcessing read them, so they describe the most recent request this instance
     * prepared.
     */
    var hasShareTarget = false
    var isPdfMode = false
    var usesPdfEditor = false
    var pageCount = 0
    /**
     * Passed to the print adapter's onLayout and onWrite. cancel fires it and drops it, so later
     * print calls get null.
     */
    var cancellationSignal: CancellationSignal? = null
    val repository: Repository = Dorderio.repository
    /**
     * Request keys cancelled through cancelDelayed(true); isCancelled checks them, and cancel
     * removes one entry each time it matches.
     */
    val cancelledUris = ArrayList<String>()

    /**
     * A key recorded here is consumed without asking the base class; otherwise the base class
     * decides. Either way a successful cancel also stops any PDF printing in progress.
     */
    override fun cancel(uri: String): Boolean {
        val cancelled = cancelledUris.remove(uri) || super.cancel(uri)
        if (cancelled) {
            cancellationSignal?.cancel()
            cancellationSignal = null
        }
        return cancelled
    }

    /**
     * Progress is hidden while a share is being delayed.
     */
    override fun showsProgress() = !delayingShare

    /**
     * In print-order mode (isPdfMode) failures and progress go out under print-PDF event names,
     * and doneEvent returns null.
     */
    override fun failEvent() = if (isPdfMode) "cmdPrintPdfDownloadFail" else failEventName

    override fun progressEvent() = if (isPdfMode) "cmdPrintPdfDownloadProgress" else progressEventName

    override fun doneEvent() = if (isPdfMode) null else doneEventName

    /**
     * Joins the preparing text with a second sentence: the sharing notice when a target app is
     * set, nothing for print-order processing, otherwise the check-notifications notice. Requests
     * of 20 pages or more add a line saying it will take several minutes.
     */
    override fun preparingText() = stringOf(R.string.preparing_file) + ' ' +
            (if (hasShareTarget) stringOf(R.string.a_sharing_window_will_appear_soon)
            else if (isPrintOrderProcessing()) ""
            else stringOf(R.string.check_your_notifications_for_requested_download)) +
            if (pageCount >= 20) "\n" + stringOf(R.string.this_will_take_several_minutes) else ""

    /**
     * Below 20 pages the short processing text is used; at 20 or more the several-minutes text
     * replaces it.
     */
    override fun processingText() =
        if (pageCount < 20) stringOf(R.string.processing)
        else stringOf(R.string.this_will_take_several_minutes)

    /**
     * While any export is held back the result is swallowed: the delayed state is cleared without
     * cancelling downloads and the key is finished, so no result notification appears.
     */
    override fun notifyResult(
        intent: Intent?,
        uri: String,
        title: String,
        openWith: String?,
        editWith: FileAction?,
        pendingEditIntent: PendingIntent?,
        configure: ((NotificationCompat.Builder) -> Unit)?
    ) {
        if (delayedProjectId != null || delayedPageId != null || delayedUri != null) {
            cancelDelayed(false)
            finish(uri, true)
        } else
            super.notifyResult(intent, uri, title, openWith, editWith, pendingEditIntent, configure)
    }

    /**
     * With nothing held back, or while a markup is in progress, the normal notification is shown.
     * Otherwise this is where delayedUri is recorded, so a later intent can release the export; a
     * key that was already cancelled is finished instead.
     */
    override fun notifyProgress(
        uri: String,
        name: String,
        pages: Int,
        showProgress: Boolean,
        markupInProgress: Boolean,
        afterRotation: Boolean,
        isConverting: Boolean,
        isApplyingWatermark: Boolean,
        configureWhenPending: NotificationCompat.Builder,
        keepPreviousProgress: Boolean
    ): NotificationCompat.Builder {
        if ((delayedProjectId == null && delayedPageId == null && delayedUri == null) || markupInProgress)
            super.notifyProgress(
                uri,
                name,
                pages,
                showProgress,
                markupInProgress,
                afterRotation,
                isConverting,
                isApplyingWatermark,
                configureWhenPending,
                keepPreviousProgress
            )
        else if (!isCancelled(uri))
            synchronized(Companion) { delayedUri = uri }
        else
            finish(uri, true)

        // The override itself never changes the builder it was given; it hands it straight back.
        return configureWhenPending
    }

    /**
     * Unlike notifyResult, completion of a held-back export finishes the key but leaves the
     * delayed state in place.
     */
    override fun notifyComplete(
        uri: String,
        title: String,
        openWith: String?,
        editWith: FileAction?,
        pendingEditIntent: PendingIntent?,
        markupInProgress: Boolean,
        showProgress: Boolean,
        configure: ((NotificationCompat.Builder) -> Unit)?
    ) {
        if (delayedProjectId != null || delayedPageId != null || delayedUri != null)
            finish(uri, true)
        else
            super.notifyComplete(uri, title, openWith, editWith, pendingEditIntent, markupInProgress, showProgress, configure)
    }

    /**
     * Runs under the companion lock, so checking and changing the delayed fields happens as one
     * step.
     */
    override fun receiveIntent(intent: Intent) {
        synchronized(Companion) {
            val project = projectFrom(intent)
            val pages = intent.getIntArrayExtra("pages")
            when {
                project == null -> {
                    logError(Exception("No project set for download"))
                    // With no project there is no request key yet, so the intent's string form is
                    // finished in its place.
                    q(intent.toString())
                }
                pages == null || pages.isEmpty() -> {
                    logError(Exception("No pages set for download"))
                    q(intent.toString())
                }
                // Only a single-page intent for the held project and page, while delayedUri is
                // set, acts on the held export; all others go to the base class. Because ||
                // short-circuits, pages.single() only runs when there is exactly one page.
                // Example: with page id 7 held, pages [2] matches only if project.pages[2].id is
                // 7.
                pages.size != 1 || delayedProjectId != project.remoteId ||
                        delayedPageId != project.pages.getOrNull(pages.single())?.id || delayedUri == null ->
                    super.receiveIntent(intent)
                // The matching export is cancelled for real: its key is recorded and the service
                // finishes.
                intent.getBooleanExtra("cancel_delayed_sharing", false) ->
                    cancelDelayed(true)
                // A repeated delay request keeps holding the export; cancelDownloads(false) is
                // called on the base class with no key recorded.
                intent.getBooleanExtra("delay_sharing", false) -> {
                    delayingShare = true
                    cancelDownloads(false)
                }
                else -> {
                    // Release: the held export becomes a normal shared export and its progress is
                    // shown again.
                    hasShareTarget = true
                    pageCount = pages.size
                    // Cannot be null: the condition above, checked under the same lock, already
                    // required delayedUri to be set.
                    val uri = cancelDelayed(false)!!
                    notifyProgress(uri, project.title, showProgress = true, isConverting = true)
                }
            }
        }
    }

    /**
     * Finishes key uri and passes true as finish's second argument, which renderOnServer's
     * "started" paths pass as false.
     */
    private fun q(uri: String) = finish(uri, true)

    /**
     * A project that arrives without pages is filled first. If filling fails, a failure result is
     * posted under the service's own string as the key, because no request key exists yet.
     */
    override fun handleIntent(intent: Intent) {
        val project = projectFrom(intent)

        if (project != null && project.pages.isEmpty()) {
            project.fillPages(this, false) { loadedProject ->
                if (loadedProject != null)
                    startDownload(intent, loadedProject)
                else
                    notifyResult(intent, toString(), formatStringOf(R.string.failed_to_download_s, project.title))
            }
            return
        }

        startDownload(intent, project)
    }

    /**
     * Takes the held key and clears all three identity fields under the lock, then works outside
     * it. Returns the key that was held, or null when none was.
     */
    fun cancelDelayed(realCancel: Boolean): String? {
        val uri = synchronized(Companion) {
            val uri = delayedUri
            delayedProjectId = null
            delayedPageId = null
            delayedUri = null
            uri
        }

        // A real cancel also stops downloads, records the key so cancel and isCancelled treat it
        // as cancelled, finishes the service-wide key and drops the current request.
        if (realCancel) {
            cancelDownloads(true)
            if (uri != null)
                cancelledUris += uri

            finish(toString(), true)

            currentRequest = null
        }

        return uri
    }

    /**
     * && binds tighter than ||, so this reads: print order AND (print partner OR (printing enabled
     * AND (premium OR (PDF-editor project AND no PDF editor)))). Example: a print order from a
     * non-partner premium user with printing enabled is processing.
     */
    fun isPrintOrderProcessing(): Boolean =
        isPdfMode && (isPrintPartner() || isPrintEnabled() && (isPremium() || usesPdfEditor && !hasPdfEditor()))

    override fun isCancelled(uri: String): Boolean = uri in cancelledUris || super.isCancelled(uri)

    fun startDownload(intent: Intent, project: Project?) {
        // The format extra is required; its ordinal indexes Format.values().
        val format = Format.values()[intent.getIntExtra("format", -1)]
        val quality = intent.getStringExtra("quality") ?: ""
        val transparent = intent.getBooleanExtra("transparent", false)
        val wantsZippedImages = intent.getBooleanExtra("zip", false)
        val wantsMaximizedPdfs = intent.getBooleanExtra("shrink", false)
        val wantsPdfPagesSplitIntoImages = intent.getBooleanExtra("split", false)
        // Drops indices that the project doesn't have, keeping the given order. With no project
        // every index is dropped, but the project check below fails first.
        val pages = intent.getIntArrayExtra("pages")
            ?.filter { pageIndex ->
                project?.pages?.getOrNull(pageIndex) != null
            }
            ?.toIntArray()
        val width = intent.getIntExtra("width", 0)
        val height = intent.getIntExtra("height", 0)
        val bleedType = intent.getStringExtra("bleed_type")
        val bleed = intent.getSerializableExtra("bleed") as? Margins
        val slug = intent.getSerializableExtra("slug") as? Margins

        // A print order travels as JSON under print_order; when one is present its download key
        // replaces the built request key.
        val printOrder = intent.extras?.let { getJson(it, "print_order", PrintOrderTypeToken()) } as PrintOrder?
        val shareToPackage = intent.getStringExtra("share_to_package")
        val customIntentAction = intent.getStringExtra("custom_intent_action")
        val delaySharing = intent.getBooleanExtra("delay_sharing", false)

        // The launch configuration's editor.use_server_rendering decides the default; an explicit
        // force_server_render extra overrides it, and retryOnServer sets that extra to true.
        val actualRenderingMode = Dorderio.launchData?.optJSONObject("editor")?.optBoolean("use_server_rendering") == true

        val forceServerRender = intent.getBooleanExtra("force_server_render", actualRenderingMode)
        // Client rendering is left only for JPG, PNG and other image formats, or a PDF at a
        // non-default quality without shrink, and only if the user is not on the free tier without
        // a PDF editor or premium. Example: a premium user's two-page PNG export renders on the
        // device unless forced.
        val useServerRendering =
            forceServerRender ||
                    isPdfMode ||
                    format == Format.MP4 ||
                    format == Format.DOC ||
                    (format == Format.PDF && (wantsMaximizedPdfs || quality == format.defaultQuality)) ||
                    (!hasPdfEditor() && !isPremium() && isFreeTier())

        // Several JPG or PNG pages rendered on the server come back as one archive (is_zip "y")
        // even when no zip was asked for.
        val batchJpgs = useServerRendering && !wantsZippedImages && pages != null && pages.size > 1 && (format == Format.JPG || format == Format.PNG)

        // The key is built before the sort below, so it keeps the caller's page order: pages [3,
        // 1] and [1, 3] give different keys. It stays the same on a server retry, because
        // force_server_render is not part of it.
        val uri = printOrder?.downloadKey ?: if (project != null)
            project.remoteId + format + quality + transparent + pages?.joinToString() + wantsMaximizedPdfs +
                    wantsPdfPagesSplitIntoImages + (if (bleedType == null) null else bleedType + bleed + slug)
        else
            toString()

        // Sorts in place, so pages.first() and pages.last() below are the lowest and highest
        // index, which the page range check in renderOnServer relies on.
        pages?.sort()

        delayingShare = delaySharing
        hasShareTarget = shareToPackage != null

        isPdfMode = printOrder != null
        usesPdfEditor = project != null && project.isPdf
        pageCount = pages?.size ?: 0

        // When a share is delayed, only a PDF or a single page is prepared now; any other delayed
        // request takes none of these branches.
        if (!delaySharing || format.extension == "pdf" || pages != null && pages.size == 1) {
            if (intent.getBooleanExtra("cancel_delayed_sharing", false)) {
                cancelDelayed(true)
            } else if (project == null) {
                logError(Exception("No project set for download"))
                finish(uri, true)
            } else if (pages == null || pages.isEmpty()) {
                logError(Exception("No pages set for download"))
                finish(uri, true)
            } else if (intent.hasExtra("argUrlString")) {
                // The download URL is already known, so only wait for it to be ready
                val firestarterProjectUrl = intent.getStringExtra("argUrlString")!!
                val urlForNotification = intent.getStringExtra("item")!!

                pingDownload(
                    intent,
                    project,
                    format,
                    wantsZippedImages,
                    wantsMaximizedPdfs,
                    wantsPdfPagesSplitIntoImages,
                    pages,
                    firestarterProjectUrl,
                    shareToPackage,
                    delaySharing,
                    printOrder,
                    urlForNotification,
                    true
                )
            } else {
                // The share-after-download record is stored under the request key before rendering
                // starts, so whatever handles the finished file can find the pages, target app and
                // format.
                userPreferences().putJson(
                    "prefsKeyShareAfterDownload_$uri",
                    OnDownload(project, pages.toList(), shareToPackage, format, wantsZippedImages, batchJpgs, printOrder, customIntentAction),
                    null
                )

                // The lowest selected page: its id identifies a held export, and its size and unit
                // are renderOnServer's defaults.
                val pageForThumbIndex = project.pages[pages.first()]

                // Only a delayed share gets an identity; a normal request leaves the ids null.
                delayedProjectId = if (delaySharing) project.remoteId else null
                delayedPageId = if (delaySharing) pageForThumbIndex.id else null
                delayedUrl = null

                // For a delayed share the ids were just set, so this call goes to the override's
                // else branch and records uri as delayedUri instead of showing progress.
                notifyProgress(uri, project.title, showProgress = true, isConverting = true)

                if (useServerRendering) {
                    renderOnServer(
                        intent, project, format, quality, transparent,
                        wantsZippedImages, wantsMaximizedPdfs, wantsPdfPagesSplitIntoImages, pages,
                        pageForThumbIndex, width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing, batchJpgs, uri
                    )
                } else {
                    renderOnClient(
                        intent, project, format, quality, transparent,
                        wantsZippedImages, wantsMaximizedPdfs, wantsPdfPagesSplitIntoImages, pages,
                        pageForThumbIndex, width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing, batchJpgs, uri
                    )
                }
            }
        }
    }

    /**
     * Polls url until the server's file is ready, then hands it to startDownloadOrShareDirectly.
     */
    fun pingDownload(
        intent: Intent,
        project: Project,
        format: Format,
        wantsZippedImages: Boolean,
        wantsMaximizedPdfs: Boolean,
        wantsPdfPagesSplitIntoImages: Boolean,
        pages: IntArray,
        url: String,
        shareToPackage: String?,
        delaySharing: Boolean,
        printOrder: PrintOrder?,
        requestId: String,
        rescheduled: Boolean
    ) {
        // For a delayed share, a cancel already recorded for the request ends it here; cancel
        // consumes that record.
        if (delaySharing && cancel(requestId))
            return

        // A video with a title is named after it: separators are removed and spaces become
        // underscores, so "My Trip/2" becomes "My_Trip2" plus "." and the MP4 extension. Other
        // exports take the name from the URL.
        val fileName = if (format == Format.MP4 && project.title.length > 0)
            project.title.replace(File.separator, "", false).replace(' ', '_') + "." + format.extension
        else
            url.fileNameFromUrl()

        // The wait grows with the page count: 10 per page plus 80, so 3 pages give 110.
        val timeout = pages.size * 10 + 80

        // Progress is keyed by the URL here, so for a held export delayedUri becomes the URL; this
        // is why startDownloadOrShareDirectly compares the held key with both the request id and
        // the URL.
        notifyProgress(url, fileName, showProgress = true, isConverting = true)

        // A delayed share keeps polling only while its request is not cancelled, checked on the
        // main dispatcher; other requests use the inherited keepPinging. Running out of time only
        // logs a warning.
        pingUntilReady(
            url,
            this,
            timeout,
            if (delaySharing) { _, _ ->
                withContext(mainDispatcher) { !isCancelled(requestId) }
            } else keepPinging,
            { logWarning("Download was not ready in time: $url") },
            { startDownloadOrShareDirectly(intent, format, url, fileName, shareToPackage, printOrder, requestId, null) }
        )
    }

    /**
     * Returns the file to write and its Uri, which may be null.
     */
    private fun createOutputFile(
        requestId: String,
        project: Project,
        format: Format,
        page: Int,
        titleOverride: String?,
        toExternalFile: Boolean
    ): Pair<File, Uri?> {
        // Named after the title override, else the project title for an external file, else the
        // request key's hash, followed by the one-based page number: a hash of 12345 and page 0
        // give "12345_1".
        val name = StringBuilder()
            .append(titleOverride ?: if (toExternalFile) project.title else requestId.hashCode())
            .append('_')
            .append(page + 1)
            .toString()
        // Files that are not external go to the rendering folder in the app cache, created on
        // demand.
        val folder = if (toExternalFile) null else File(appCacheFolder, "rendering").apply { mkdirs() }
        return format.createExportFile(this, name, folder)
    }

    /**
     * Renders the pages one at a time on the device and delivers them only when every page
     * produced a file.
     */
    private fun renderOnClient(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String,
        transparent: Boolean,
        wantsZippedImages: Boolean,
        wantsMaximizedPdfs: Boolean,
        wantsPdfPagesSplitIntoImages: Boolean,
        pages: IntArray,
        pageForThumbIndex: Page,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        batchJpgs: Boolean,
        uri: String
    ) {
        // Start time, used only for the duration logged after the loop.
        val requestStartTime = System.currentTimeMillis()

        runIn(scope) {
            val files = ArrayList<File>()

            for (pageIndex in pages) {
                // Checked before each page; a cancelled request stops without delivering anything.
                if (isCancelled(uri))
                    return@runIn

                val (webView, size) = loadPageForRendering(this@DownloadProjectService, project, pageIndex, width, height, transparent, intent, uri, pages)

                // render may finish through a print callback after it returns, so the loop waits
                // on this until the callback has run.
                val pageDone = CompletableDeferred<Unit>()
                // A page that fails passes null; render has already retried the request on the
                // server by then.
                render(webView, intent, uri, format, quality, project, pageIndex, size, null, false) { file ->
                    if (file != null)
                        files += file
                    pageDone.complete(Unit)
                }
                pageDone.await()
            }

            logDebug("Client rendering took ${System.currentTimeMillis() - requestStartTime} ms")

            // The first file's path is passed as the URL; it is not a web URL, so
            // startDownloadOrShareDirectly delivers the local files.
            if (files.size == pages.size)
                startDownloadOrShareDirectly(intent, format, files.first().path, project.title, shareToPackage, printOrder, uri, files)
        }
    }

    /**
     * PDF pages are printed through the WebView's print adapter, other formats are drawn to a
     * bitmap. Either way continueWithFile runs exactly once: with the file, or with null after a
     * retry on the server.
     */
    private suspend fun render(
        webView: WebView,
        intent: Intent,
        requestId: String,
        format: Format,
        quality: String?,
        project: Project,
        page: Int,
        size: RenderSize,
        titleOverride: String?,
        toExternalFile: Boolean,
        continueWithFile: suspend (File?) -> Unit
    ) {
        val error = try {
            if (format == Format.PDF)
                renderPdf(webView, intent, requestId, project, page, size, titleOverride, toExternalFile, continueWithFile, 0, null, null)
            else
                renderBitmap(webView, intent, requestId, format, quality, project, page, size, titleOverride, toExternalFile, continueWithFile)
            null
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops; other errors are logged and turned
            // into a server retry.
            if (e is CancellationException)
                throw e
            logThrowable(6, e)
            e
        }

        if (error != null) {
            retryOnServer(intent)
            continueWithFile(null)
        }
    }

    /**
     * Draws the laid-out WebView into a bitmap at 300 dpi, the same size loadPageForRendering lays
     * it out at, then encodes it to a file on the default dispatcher.
     */
    suspend fun renderBitmap(
        webView: WebView,
        intent: Intent,
        requestId: String,
        format: Format,
        quality: String?,
        project: Project,
        page: Int,
        size: RenderSize,
        titleOverride: String?,
        toExternalFile: Boolean,
        continueWithFile: suspend (File?) -> Unit
    ) {
        val bitmapW = unitToPxAt(size.unit, size.dimensions.width, 300f).roundToInt()
        val bitmapH = unitToPxAt(size.unit, size.dimensions.height, 300f).roundToInt()
        val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)

        val file = try {
            val canvas = Canvas(bitmap)

            logDebug("Client rendering WebView to bitmap start")

            // Only one WebView can be drawn at a time
            while (webViewMutex.isLocked)
                delay(10L)

            webViewMutex.withLock {
                webView.draw(canvas)
            }

            logDebug("Client rendering WebView to bitmap done")

            withContext(defaultDispatcher) {
                val (outputFile, _) = createOutputFile(requestId, project, format, page, titleOverride, toExternalFile)
                // Recycled on every path, including cancellation, because an ARGB_8888 bitmap at
                // 300 dpi is large (renderBitmapToStream recycles it once written).
                renderBitmapToStream(outputFile.outputStream(), bitmap, format, quality ?: format.highQuality)
                outputFile
            }
        } catch (e: CancellationException) {
            // The bitmap is freed and cancellation is passed on.
            bitmap.recycle()
            throw e
        } catch (e: Throwable) {
            // Any other failure frees the bitmap, retries the request on the server and passes
            // null on.
            bitmap.recycle()
            logError(e)
            retryOnServer(intent)
            null
        }

        continueWithFile(file)
    }

    /**
     * Orders the export from the server: MP4 goes to the video endpoint when one is configured,
     * everything else to downloadfromeditor. Each success polls the returned URL through
     * pingDownload.
     */
    fun renderOnServer(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String,
        transparent: Boolean,
        wantsZippedImages: Boolean,
        wantsMaximizedPdfs: Boolean,
        wantsPdfPagesSplitIntoImages: Boolean,
        pages: IntArray,
        pageForThumbIndex: Page,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        batchJpgs: Boolean,
        uri: String
    ) {
        // A width or height above 0 (pixels, as given by shareTo) wins; otherwise the first
        // selected page's own size is converted to pixels.
        val w2 = if (width > 0) width else unitToPx(pageForThumbIndex.unit, pageForThumbIndex.width.toFloat())
        val h2 = if (height > 0) height else unitToPx(pageForThumbIndex.unit, pageForThumbIndex.height.toFloat())

        // Maps page indices to design ids and drops pages without one. Being a sequence, it is
        // evaluated again each time it is iterated below.
        val pageIds = pages.asSequence().map(PageIdFinder(project)).filterNotNull()

        // When MP4 has no video endpoint, the export falls through to the form request below.
        val videoEndpoint = if (format == Format.MP4) VideoExport.endpoint() else null

        if (videoEndpoint != null) {
            // The endpoint gives the request path and the two property names to use in the JSON
            // body.
            val (projectType, projectId, contentPropName) = videoEndpoint

            val ids = JSONArray()
            for (id in pageIds)
                ids.put(id)

            val formData = JSONObject().put(projectId, project.remoteId).put(contentPropName, ids)

            notifyProgress(uri, project.title, showProgress = true, isConverting = true)

            FirestarterK<JSONObject>(scope, projectType, jsonRequestBody(formData), ServerConfig.environment()) { result ->
                val firestarterProjectUrl = result.data?.let { jsonString("url", null, it) }?.let { normalizeUrl(it) }

                // cancel also consumes a recorded cancel, so a request cancelled meanwhile ends
                // here without a notification.
                if (!cancel(uri))
                    if (firestarterProjectUrl != null) {
                        // The copy carries the URL and the request key, so a later handleIntent of
                        // it only polls.
                        val intent = Intent(intent)
                            .putExtra("argUrlString", firestarterProjectUrl)
                            .putExtra("item", uri)

                        pingDownload(intent, project, format, wantsZippedImages, wantsMaximizedPdfs, wantsPdfPagesSplitIntoImages, pages, firestarterProjectUrl, shareToPackage, delaySharing, printOrder, uri, false)
                        // The polling now runs under the URL, so the request key is finished with
                        // false.
                        finish(uri, false)
                    } else
                        notifyResult(
                            intent,
                            uri,
                            formatStringOf(if (isPrintOrderProcessing()) R.string.failed_to_process_s else R.string.failed_to_download_s, project.title)
                        )
            }
        } else {
            val requestBody = FormBody.Builder().apply {
                add("book_id", project.remoteId)
                add("forced_transparency", if (transparent) "y" else "n")
                add("bleed", if (bleedType != null) "y" else "n")
                // CMYK and outlined fonts are only asked for in print-order mode.
                add("cmyk", if (isPdfMode) "y" else "n")
                add("outline_fonts", if (isPdfMode) "y" else "n")
                add("is_zip", if (!wantsZippedImages && !batchJpgs) "n" else "y")
                add("format", format.extension)
                add("quality", quality)
                add("width", w2.toString())
                add("height", h2.toString())
                add("initial[unit]", pageForThumbIndex.unit)
                add("has_library", if (getBooleanPref(preferences(null), "prefsKeyLibraryUnlocked")) "y" else "n")
                add("design_ids", toJson(LongListTypeToken(), pageIds.toList()))

                // The pages are sorted, so equal count and span mean a gap-free run sent as a
                // one-based range: [2, 3, 4] becomes start 3, end 5. [0, 2] spans 3 with 2 pages,
                // so it is sent as the list [1, 3].
                if (pages.size == pages.last() - pages.first() + 1) {
                    add("start_page", (pages.first() + 1).toString())
                    add("end_page", (pages.last() + 1).toString())
                } else {
                    add("pages", toJson(IntegerListTypeToken(), pages.map { it + 1 }))
                }

                if (bleedType != null)
                    add("bleed_type", bleedType)

                if (bleed != null) {
                    // Amount and unit travel as separate fields, the amount as the Margins' string
                    // form.
                    add("bleed_amount", bleed.toString())
                    add("bleed_unit", bleed.unit)
                }

                if (slug != null) {
                    add("slug_amount", slug.toString())
                    add("slug_unit", slug.unit)
                }
            }

            notifyProgress(uri, project.title, showProgress = true, isConverting = true)

            FirestarterK<JSONArray>(scope, "submitorder/downloadfromeditor", requestBody.build()) { result ->
                val urls = result.data

                if (!cancel(uri))
                    when {
                        // Only the first returned URL is polled.
                        urls != null && urls.length() > 0 -> {
                            val firestarterProjectUrl = normalizeUrl(urls.getString(0))

                            val intent = Intent(intent)
                                .putExtra("argUrlString", firestarterProjectUrl)
                                .putExtra("item", uri)

                            pingDownload(
                                intent,
                                project,
                                format,
                                wantsZippedImages,
                                wantsMaximizedPdfs,
                                wantsPdfPagesSplitIntoImages,
                                pages,
                                firestarterProjectUrl,
                                shareToPackage,
                                delaySharing,
                                printOrder,
                                uri,
                                false
                            )

                            finish(uri, false)
                        }
                        // Checked before the PDF-editor case, so a rejected request for a user who
                        // can move to business always gets the business offer. The request code
                        // derived from the key identifies both the pending intent and the
                        // activity's item.
                        result.status in 401..403 && canUpgradeToBusiness() ->
                            notifyResult(
                                null,
                                uri,
                                stringOf(R.string.upgrade_now),
                                editWith = FileAction.UPGRADE,
                                pendingEditIntent = PendingIntent.getActivity(
                                    this@DownloadProjectService,
                                    NotificationService.requestCode(uri),
                                    intentFor<UpgradeBusinessActivity>(
                                        "argReason" to "Download customization $format",
                                        "item" to NotificationService.requestCode(uri)
                                    ),
                                    pendingIntentFlags()
                                )
                            )
                        // A PDF project exported as PDF without the editor or premium, outside a
                        // print order, offers the PDF-editor upgrade instead.
                        result.status in 401..403 && project.isPdf && format.extension == Format.PDF.extension &&
                                !hasPdfEditor() && !isPremium() && printOrder == null ->
                            notifyResult(
                                null,
                                uri,
                                stringOf(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads),
                                editWith = FileAction.UPGRADE,
                                pendingEditIntent = PendingIntent.getActivity(
                                    this@DownloadProjectService,
                                    NotificationService.requestCode(uri),
                                    intentFor<UpgradeActivity>(
                                        "argReason" to "Download PDF",
                                        "item" to NotificationService.requestCode(uri)
                                    ),
                                    pendingIntentFlags()
                                )
                            )
                        else ->
                            notifyResult(
                                intent,
                                uri,
                                formatStringOf(if (isPrintOrderProcessing()) R.string.failed_to_process_s else R.string.failed_to_download_s, project.title)
                            )
                    }
            }
        }
    }

    /**
     * Prints the WebView into a single PDF file through the print framework: onStart, onLayout,
     * then onWrite from onLayoutFinished. It returns as soon as layout is requested, and
     * continueWithFile is called later from a write or cleanup callback.
     */
    suspend fun renderPdf(
        webView: WebView,
        intent: Intent,
        requestId: String,
        project: Project,
        page: Int,
        size: RenderSize,
        titleOverride: String?,
        toExternalFile: Boolean,
        continueWithFile: suspend (File?) -> Unit,
        attempt: Int,
        file: File?,
        fileUri: Uri?
    ) {
        // A file that is passed in is reused; otherwise a new output file is created off the main
        // thread.
        val (pdfFile, pdfUri) = if (file != null)
            Pair(file, fileUri)
        else
            withContext(defaultDispatcher) {
                createOutputFile(requestId, project, Format.PDF, page, titleOverride, toExternalFile)
            }

        try {
            val printAdapter = webView.createPrintDocumentAdapter(pdfFile.name)
            var writeTimeout: Job? = null

            val writeResultCallback = object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>?) {
                    // Every write outcome stops the timeout first, so it cannot also report the
                    // page.
                    writeTimeout?.cancel()
                    printAdapter.onFinish()
                    logDebug("Client rendering WebView PDF printing write done")
                    runIn(scope) { continueWithFile(pdfFile) }
                }

                override fun onWriteFailed(error: CharSequence?) {
                    writeTimeout?.cancel()
                    runIn(scope) { cleanUpFinishedPrint(printAdapter, this@DownloadProjectService, pdfFile, pdfUri, intent, continueWithFile) }
                }

                override fun onWriteCancelled() {
                    writeTimeout?.cancel()
                    val callback = this
                    // Passes this callback itself to its onWriteCancelled overload, which takes
                    // the service, file and continuation.
                    runIn(scope) { callback.onWriteCancelled(this@DownloadProjectService, pdfFile, pdfUri, continueWithFile) }
                }
            }

            val layoutResultCallback = object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                    // The output is opened from the Uri when there is one, else from the file.
                    val descriptor = openPdfDescriptor(pdfUri, this@DownloadProjectService, pdfFile)

                    // The 30 timeout starts before onWrite, so a write that never reports back
                    // still ends the page.
                    writeTimeout = runIn(scope) { awaitPrintTimeout(30L, this@DownloadProjectService, printAdapter, pdfFile, pdfUri, intent, continueWithFile) }
                    printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, cancellationSignal, writeResultCallback)
                }

                override fun onLayoutFailed(error: CharSequence?) {
                    printAdapter.onFinish()
                    runIn(scope) { cleanUpFailedLayout(this@DownloadProjectService, pdfFile, pdfUri, intent, continueWithFile) }
                }

                override fun onLayoutCancelled() {
                    runIn(scope) { cleanUpCancelledLayout(this@DownloadProjectService, pdfFile, pdfUri, continueWithFile) }
                }
            }

            printAdapter.onStart()

            // MediaSize takes mils (thousandths of an inch), so the size is converted to pixels at
            // 72 dpi and back as mils; an 8.5 inch width gives 8500.
            val widthInMils = pxToUnit("mils", unitToPxAt(size.unit, size.dimensions.width, 72f), 72f)
            val heightInMils = pxToUnit("mils", unitToPxAt(size.unit, size.dimensions.height, 72f), 72f)

            val attributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize("size", "size", widthInMils.roundToInt(), heightInMils.roundToInt()))
                .setResolution(PrintAttributes.Resolution("resolution", "resolution", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            logDebug("Client rendering WebView PDF printing layout start")

            // First layout, so there are no old attributes; the empty Bundle carries no extra
            // options.
            printAdapter.onLayout(null, attributes, cancellationSignal, layoutResultCallback, Bundle())
        } catch (e: Throwable) {
            // A synchronous failure removes the half-made file before the error goes on to render.
            deleteOutputFile(pdfUri, contentResolver, pdfFile)
            throw e
        }
    }

    /**
     * Sets force_server_render on the same intent and runs it again, so startDownload takes the
     * server path under the same request key.
     */
    fun retryOnServer(intent: Intent) {
        logWarning("Client rendering failed with unrecoverable error, retrying on server")

        handleIntent(intent.putExtra("force_server_render", true))
    }

    suspend fun startDownloadOrShareDirectly(
        intent: Intent,
        format: Format,
        url: String,
        name: String,
        appPackageName: String?,
        printOrder: PrintOrder?,
        requestId: String,
        outputFiles: List<File>?
    ) {
        // Wattpad results are uploaded only when no export is held back. For the held export,
        // whether keyed by request id or by URL, the URL is only stored for later; an export held
        // for another key neither uploads nor stores.
        if (appPackageName == App.WATTPAD.packageName || appPackageName == App.WATTPAD_BETA.packageName) {
            var upload = false

            synchronized(Companion) {
                val pendingUri = delayedUri
                if (pendingUri == requestId || pendingUri == url)
                    delayedUrl = url
                else if (pendingUri == null)
                    upload = true
            }

            if (upload) {
                progressKey?.let { notification ->
                    postNotification(
                        notification,
                        ProgressInfo(notification, url, 0, 100, false, false, stringOf(R.string.processing) + "\n" + name)
                    )
                }

                // Any Wattpad package other than the main app is treated as the beta app.
                shareToApp(this, if (appPackageName != App.WATTPAD.packageName) App.WATTPAD_BETA else App.WATTPAD, url, "", "")
            }

            finish(requestId, true)
        } else if (isPrintOrderProcessing()) {
            Event("cmdPrintPdfDownloaded", url, printOrder = printOrder).send(0L)

            finish(requestId, true)
        } else if (isWebUrl(url)) {
            // Web URLs are downloaded with a sharing notice or a notifications notice; 20 or more
            // pages add a may-take-a-while line.
            downloadUrl(
                intent,
                url,
                name,
                requestId,
                (if (hasShareTarget) stringOf(R.string.preparing_file) + ' ' + stringOf(R.string.a_sharing_window_will_appear_soon)
                else stringOf(R.string.downloading_file) + ' ' + stringOf(R.string.check_your_notifications_for_requested_download)) +
                        if (pageCount < 20) "" else "\n" + stringOf(R.string.this_may_take_a_while)
            )
        } else {
            // The request key is finished before checking and delivering the local files.
            finish(requestId, true)

            val uris = outputFiles?.map { it.path }

            // Without output files the URL itself is delivered and counts as ready; otherwise
            // every file must exist.
            val ready = withContext(ioDispatcher) {
                outputFiles?.all { it.exists() } ?: true
            }

            if (ready)
                OnDownload.deliver(this, 0L, url, url, uris ?: listOf(url), name)
        }
    }
}

/** How long a page may take to load before client rendering gives up on it (loadNextUriTimeout). */
private const val PAGE_LOAD_SECONDS = 30L

/**
 * Loads page [pageIndex] of [project] for client rendering (DownloadProjectService.renderOnClient):
 * the page's SVG, handed over with the request (svg_data_for_page) or read with the page call
 * (PageSvgCall, its "content"), is written to the cache (writeSvg) and shown in an offscreen
 * WebView laid out at the page's size at 300 dpi, the size renderBitmap draws it at; its errors
 * (RenderWebViewClient) and a load that does not finish in time (loadNextUriTimeout) retry the
 * request on the server.
 * The size is the one the SVG declares (dw-/dh-/du-, see parseSvg), else the page's own; a [width]
 * or [height] above 0 (pixels, as renderOnServer sends them) overrides it. A [transparent] page has
 * no background, any other a white one.
 * Throws when the page can't be read or doesn't load.
 */
private suspend fun loadPageForRendering(
    service: DownloadProjectService,
    project: Project,
    pageIndex: Int,
    width: Int,
    height: Int,
    transparent: Boolean,
    intent: Intent,
    requestId: String,
    pages: IntArray
): Pair<WebView, RenderSize> {
    val page = project.pages[pageIndex]

    // Reads the SVG data handed over with the request; the page call below replaces it when it
    // applies to this page.
    val svgDataForPage = SvgDataForPageLoader(intent)()
    // When a page call applies, its response must carry non-empty content or loading fails with
    // the page id and status.
    val svg = PageSvgCall(project, svgDataForPage)(pageIndex)?.let { (path, method) ->
        val response = Dorderio.repository.api.request(path, apiBaseUrl = ServerConfig.apiCore, method = method)
        (response.result as? JSONObject)?.optString("content")?.takeIf { it.isNotEmpty() }
            ?: throw IOException("No SVG for page ${page.id} (status ${response.code})")
    } ?: svgDataForPage.getValue(page.id).content

    // An SVG that fails to parse is logged and the page's own size is used instead.
    val declared = try {
        svg.parseSvg(null).pageDimensions
    } catch (e: Throwable) {
        logThrowable(5, e)
        null
    }
    val own = declared ?: RenderSize(Size(page.width, page.height), page.unit)
    // A size above 0 is in pixels; the other side is converted to pixels at 96 dpi. Example: width
    // 1080 and height 0 give 1080 px by the declared height in pixels.
    val size = if (width > 0 || height > 0)
        RenderSize(
            Size(
                if (width > 0) width.toFloat() else unitToPxAt(own.unit, own.dimensions.width, 96f),
                if (height > 0) height.toFloat() else unitToPxAt(own.unit, own.dimensions.height, 96f)
            ),
            "px"
        )
    else own

    // The SVG fills the page: its own width and height give way to the page's, its viewBox keeps the drawing's proportions.
    val file = File(File(appCacheFolder, "rendering").apply { mkdirs() }, "page_${page.id}.html")
    writeSvg(
        FileOutputStream(file),
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>" +
            "html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:transparent}" +
            "svg{display:block;width:100%;height:100%}</style></head><body>$svg</body></html>"
    )

    // The pixel size at 300 dpi is kept at 1 or more, so measuring and layout never get zero.
    val pixelWidth = unitToPxAt(size.unit, size.dimensions.width, 300f).roundToInt().coerceAtLeast(1)
    val pixelHeight = unitToPxAt(size.unit, size.dimensions.height, 300f).roundToInt().coerceAtLeast(1)

    // The WebView is created, laid out and loaded on the main dispatcher, as Android requires for
    // WebView calls.
    return withContext(mainDispatcher) {
        // Refs let the client and the timeout replace the WebView, clear it or flag an error while
        // this function waits.
        val webView = Ref.ObjectRef<WebView?>().apply { element = service.createWebView(true) }
        val webViewError = Ref.BooleanRef()
        val uri = Uri.fromFile(file).toString()
        // The page is a file: URI in the cache, so file access must be on.
        webView.element!!.settings.allowFileAccess = true
        webView.element!!.setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.WHITE)

        // An offscreen WebView has no parent to lay it out, so it is measured at the exact pixel size.
        webView.element!!.measure(
            View.MeasureSpec.makeMeasureSpec(pixelWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(pixelHeight, View.MeasureSpec.EXACTLY)
        )
        webView.element!!.layout(0, 0, pixelWidth, pixelHeight)

        // The client gets the page's position within the selected pages.
        val client = RenderWebViewClient(project, pages, Ref.IntRef().apply { element = pages.indexOf(pageIndex) }, webView, webViewError, webView, service, requestId, intent)
        webView.element!!.webViewClient = client
        webView.element!!.loadUrl(uri)

        // The timeout runs beside the polling loop and is cancelled once the page has loaded or
        // failed.
        val timeout = launch { loadNextUriTimeout(PAGE_LOAD_SECONDS, client.loadedUris, uri, webViewError, webView, service, requestId, intent) }
        while (uri !in client.loadedUris && !webViewError.element)
            delay(10L)
        timeout.cancel()

        // A WebView cleared by the client or the timeout means the page did not load, so this
        // throws.
        Pair(webView.element ?: throw IOException("Page ${page.id} did not load for rendering"), size)
    }
}
