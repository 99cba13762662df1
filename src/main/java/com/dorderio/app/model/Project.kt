package com.dorderio.app.model

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.ApiResponse
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.showProgress
import com.dorderio.app.utilities.hideProgress
import com.dorderio.app.utilities.canEditPdfs
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.fetchProjectPages
import com.dorderio.app.utilities.fillPdfPages
import com.dorderio.app.utilities.filterJsonArray
import com.dorderio.app.utilities.replaceImageSize
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isBusinessAdmin
import com.dorderio.app.utilities.isDebugPackage
import com.dorderio.app.utilities.isGridsMicroApp
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isTrialUser
import com.dorderio.app.utilities.notifyDeleted
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.userIdInCompany
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.beginEdit
import com.dorderio.core.base.getBooleanOrFalse
import com.dorderio.core.base.getList
import com.dorderio.core.base.getLongOrZero
import com.dorderio.core.base.getStringOrEmpty
import com.dorderio.core.base.postDelayed
import com.dorderio.core.base.putBooleanAndApply
import com.dorderio.core.base.putListAndApply
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.decrypt
import com.dorderio.core.util.doIo
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.lifecycleScopeOrNull
import com.dorderio.core.util.log
import com.dorderio.core.util.logException
import com.dorderio.core.util.logW
import com.dorderio.core.util.safeLaunch
import com.dorderio.core.util.showWithTestKeys
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.fetchProject
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain

/**
 * The model for documents stored on the server as well as for raw PDFs stored on the device.
 */
class Project : SyncItem() {

    @SerializedName("encoded_id")
    @get:JvmName("encodedIdField") @set:JvmName("encodedIdField")
    var encodedId: String? = ""

    @SerializedName("external_reference")
    @get:JvmName("externalReferenceField") @set:JvmName("externalReferenceField")
    var externalReference: String? = ""

    @SerializedName("name")
    @set:JvmName("nameField")
    var name: String? = ""

    @SerializedName("description")
    @get:JvmName("descriptionField") @set:JvmName("descriptionField")
    var description: String? = ""

    /** API identifier of the folder containing this project */
    @SerializedName("folder")
    override var folderId: Long = 0L

    @SerializedName("id")
    var projectId: Long = 0L
        private set

    @SerializedName("format")
    @get:JvmName("formatField") @set:JvmName("formatField")
    var format: String? = null

    @SerializedName("project_format")
    @set:JvmName("projectFormatField")
    var projectFormat: LayoutFormat? = null

    /** The factor the design was scaled by from its format's size (1 = not scaled), as the server states it */
    @SerializedName("scale")
    var scale: Float = 1f

    @SerializedName("master_bucket")
    @get:JvmName("masterBucketField") @set:JvmName("masterBucketField")
    var masterBucket: String? = ""

    @KeepName
    @get:JvmName("bleedField") @set:JvmName("bleedField")
    var bleed: RectF? = null

    @KeepName
    @get:JvmName("slugField") @set:JvmName("slugField")
    var slug: RectF? = null

    @Transient
    override var notificationId: Int? = null

    @Transient
    override var transferState: TransferState? = null

    @Transient
    @JvmField
    var detached: Boolean = false

    @SerializedName("is_pdf")
    @get:JvmName("isPdfField")
    var isPdf = false

    @KeepName
    private var rawPdf = false

    @Transient
    var pages: MutableList<Page> = ArrayList()

    @SerializedName("preview_url")
    private var previewUrl: String? = null

    @KeepName
    @set:JvmName("pathField")
    var path: String = ""

    @KeepName
    @set:JvmName("passwordField")
    var password: String = ""

    @KeepName
    @set:JvmName("originalPathField")
    var originalPath: String? = null

    fun setPath(path: String?) {
        this.path = path ?: ""
    }

    fun setPassword(password: String?) {
        this.password = password ?: ""
    }

    fun setOriginalPath(originalPath: String?) {
        this.originalPath = originalPath
    }

    @SerializedName("template")
    var template: Long = -1L

    @SerializedName("permissions")
    @get:JvmName("permissionsField") @set:JvmName("permissionsField")
    var permissions: MutableList<ProjectPermission>? = null

    @SerializedName("viewer_url")
    @get:JvmName("viewerUrlField") @set:JvmName("viewerUrlField")
    var viewerUrl: String = ""

    @KeepName
    private var warnOfNonApprovedAdmins = false

    @SerializedName("created_by_id")
    private var createdById: Long? = null

    @SerializedName("created_at")
    @get:JvmName("createdAtField")
    var createdAt: Long = 0L
        private set

    @SerializedName("updated_at")
    @get:JvmName("updatedAtField")
    var updatedAt: Long = 0L
        private set

    @KeepName
    var isTemplate: Boolean = false
        private set

    @KeepName
    private var mustReload = false

    @KeepName
    private var otherAdmins = false

    @SerializedName("has_missing_format")
    private var hasMissingFormat: Boolean? = null

    @SerializedName("has_missing_fonts")
    private var hasMissingFonts: Boolean? = null

    @SerializedName("is_being_processed")
    private var isBeingProcessed: Boolean? = null

    @SerializedName("is_broken")
    private var isBroken: Boolean? = null

    @SerializedName("is_public")
    var isPublic = false

    @SerializedName("is_sharable")
    private var isSharable = false

    @SerializedName("is_team_shared")
    var isTeamShared = false

    @SerializedName("print_product_type")
    private var printProductType: String? = null

    @SerializedName("is_printable")
    @set:JvmName("isPrintableField")
    var isPrintable: Boolean? = null

    @SerializedName("is_animated")
    var isAnimated = false
        private set

    /** The animated preview (video) of an animated project */
    @SerializedName("animation_url")
    var animationUrl: String? = null

    /** Id of what the project was made from (e.g. the imported PDF) */
    @SerializedName("source_id")
    var sourceId: String? = null

    @SerializedName("apply_animation_all_pages")
    var applyAnimationAllPages = false

    @SerializedName("apply_duration_all_pages")
    var applyDurationAllPages = false

    /** Whether the current user may only view the project */
    @SerializedName("is_read_only")
    var isReadOnly = false
        private set

    /** Whether the project is locked against changes (e.g. while it is edited elsewhere) */
    @SerializedName("is_locked")
    var isLocked = false
        private set

    @Transient
    @JvmField
    val mutex = Mutex()

    /** Whether pages may be added, removed or reordered */
    val isEditable: Boolean get() = !isReadOnly && !isLocked

    /** Whether the page at [position] (0-based) is locked, by the project or by itself */
    fun isLocked(position: Int): Boolean = isLocked || pages.getOrNull(position)?.isLocked == true

    /**
     * Raw PDF pages are renderings on the device that are replaced when re-rendered, so their images
     * are not to be cached.
     */
    fun isTemporary() = rawPdf

    val isTemporary: Boolean @JvmName("isTemporaryValue") get() = isTemporary()

    /** The label of the page at [position] (0-based): its own name, else its page number */
    fun pageName(printProduct: PrintProduct?, position: Int): String =
        pages.getOrNull(position)?.label?.takeIf { it.isNotEmpty() } ?: getPageNumber(printProduct, position).toString()

    /** The project as JSON for an intent extra or argument; [fromExtra] reads it back with its pages. */
    fun serialize(): String = getCacheKey()

    fun getEncodedId(): String = encodedId ?: "".also { encodedId = it }

    /** The numeric id the server gives the design ([projectId]), as against its [encodedId]. */
    fun getDecodedProjectId(): Long = projectId

    fun setEncodedId(encodedId: String) {
        this.encodedId = encodedId
    }

    fun getExternalReference(): String = externalReference ?: "".also { externalReference = it }

    fun setExternalReference(externalReference: String?) {
        this.externalReference = externalReference
    }

    fun setName(name: String) {
        this.name = name
    }

    fun getDescription(): String = description ?: "".also { description = it }

    fun setDescription(description: String) {
        this.description = description
    }

    fun getMasterBucket(): String = masterBucket ?: "".also { masterBucket = it }

    fun setMasterBucket(masterBucket: String) {
        this.masterBucket = masterBucket
    }

    fun setViewerUrl(viewerUrl: String) {
        this.viewerUrl = viewerUrl
    }

    fun getPreviewUrl() = previewUrl

    override fun getCacheKey(): String {
        val key = getEncodedId()

        // The pages are marked @Transient, so they are kept aside under the encoded ID before
        // serialising; fromExtra puts them back after the JSON is read into a new instance.
        pagesByKey[key] = pages.toList()

        // The whole project as JSON serves as the cache key, so two copies with any differing
        // field give different keys.
        return toJson()
    }

    /**
     * Raw PDFs hash by path, as equals can match two raw PDFs by path; other projects hash by
     * encoded ID.
     */
    override fun hashCode() = if (rawPdf) getRawPdfPath().hashCode() else getEncodedId().hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A detached project equals only itself, and no project equals a detached one.
        if (detached) return false
        val project = other as? Project
        return project != null && !project.detached &&
            (getEncodedId() == project.getEncodedId() ||
                rawPdf && project.rawPdf && getRawPdfPath() == project.getRawPdfPath())
    }

    fun fillPages(context: Context, showProgress: Boolean, onComplete: (Project) -> Unit) {
        when {
            // Raw PDFs build their pages from the file on the device and never go to the server.
            rawPdf -> context.fillPdfPages(this, showProgress) { fillPagesSuspendConversion0(onComplete, it) }
            // Pages already loaded are reused unless a reload is pending.
            !needsReload() && pages.isNotEmpty() -> onComplete(this)
            else -> context.fetchProjectPages(getEncodedId()) { fillPagesSuspendConversion1(onComplete, it) }
        }
    }

    val hasIssues get() = isBroken == true || isBeingProcessed == true || hasMissingFormat == true || hasMissingFonts == true

    /** URL of the first page at the medium size */
    val firstPageKey: String?
        get() = pages.firstOrNull()?.getUrl("/877/")

    override fun getTitle(): String = name ?: "".also { name = it }

    override fun setTitle(value: String) = setName(value)

    fun wasCreatedWithoutOpening(): Boolean =
        !rawPdf && userPrefs.getBooleanOrFalse("userPrefsKeyProjectCreatedWithoutOpening_" + getEncodedId())

    /** Projects created less than a minute ago lose their printable state until they are opened */
    fun markCreatedWithoutOpening() {
        // Only projects created within the last minute lose their printable flag; an unset
        // creation time counts as old, so it keeps the flag.
        if (!isOlderThan(createdAt, 1.0f)) isPrintable = null
        // The flag is stored per encoded ID in user prefs, so it outlives this instance and is
        // read by wasCreatedWithoutOpening.
        userPrefs.putBooleanAndApply("userPrefsKeyProjectCreatedWithoutOpening_" + getEncodedId(), true)
    }

    fun isPathSameAsUrl() = rawPdf && getRawPdfPath() == url

    fun markAsRawPdf() {
        rawPdf = true
    }

    fun markAsPdf() {
        isPdf = true
    }

    fun isPdf() = isPdf

    fun markForReload() {
        mustReload = true
    }

    fun markAsTemplate() {
        isTemplate = true
    }

    fun getPageUrl(desiredSize: String): String? {
        val firstPage = pages.firstOrNull()
        return if (firstPage != null) firstPage.getUrl(desiredSize) else firstPageKey?.replaceImageSize(desiredSize)
    }

    /**
     * A raw PDF with no pages does not need a reload, except in the debug package; a server
     * project with no pages always does.
     */
    fun needsReload() = mustReload || (pages.isEmpty() && (!rawPdf || isDebugPackage()))

    /** Its details are known to be partial (it was marked for reload), so they are not to be relied on until it is fetched again. */
    fun isIncomplete() = mustReload

    val isIncomplete: Boolean @JvmName("isIncompleteValue") get() = isIncomplete()

    val isOfflineTemplate get() = isOfflineMode() && template != -1L

    /** Falls back to the format of the pages, preferring one that is a known layout format */
    fun getFormat(): String? {
        var format = format
        if (format == null) {
            // Pages are searched from the last one back; for getFormat a name is only returned
            // early if it is a known layout format, otherwise the name from the first page is left
            // as the result.
            for (page in pages.asReversed()) {
                format = page.getFormatName(this, true)
                if (format != null && Dorderio.formatsRepository.getFlattenedFormats().any { it.name == format }) return format
            }
        }
        // This may be an unknown format name taken from the first page, or null when there are no
        // pages.
        return format
    }

    fun setFormat(format: String?) {
        this.format = format
    }

    fun getStoredFormat() = format

    fun getLayoutFormat(): LayoutFormat? {
        // Same backwards search as getFormat, but only a known layout format is returned; null
        // when none matches.
        return projectFormat ?: run {
            for (page in pages.asReversed()) {
                val formatName = page.getFormatName(this, true)
                val format = Dorderio.formatsRepository.getFlattenedFormats().firstOrNull { it.name == formatName }

                if (format != null)
                    return format
            }
            null
        }
    }

    fun canPrintWithBleed() = getLayoutFormat() != null && bleed != null && slug != null

    /** The project is ready for print: a known layout format plus the bleed and slug of its print-ready PDF ([canPrintWithBleed]). */
    val isPrintReady: Boolean get() = canPrintWithBleed()

    /** The extra page of a print product is not counted */
    fun getPageCount() = pages.size - if (!rawPdf && printProduct?.fakePageIndex != null) 1 else 0

    /** The pages that get printed (getPageCount: without a print product's extra page). */
    val printablePageCount: Int get() = getPageCount()

    fun getPageIndex(pageNumber: Int): Int {
        val extraPageNumber = printProduct?.fakePageIndex
        // For example with extra page number 3: page 2 gives index 1, page 3 gives index 2, and
        // page 4 gives index 4.
        return pageNumber - if (extraPageNumber != null && pageNumber > extraPageNumber) 0 else 1
    }

    /** The page at [position] is the print product's fake page (shown with its own view type). */
    fun matchesPrintProduct(position: Int): Boolean = printProduct?.fakePageIndex == position

    fun isExtraPage(pageNumber: Int): Boolean {
        val extraPageNumber = printProduct?.fakePageIndex
        return extraPageNumber != null && pageNumber == extraPageNumber
    }

    fun setProjectFormat(format: LayoutFormat?) {
        projectFormat = format
    }

    /** The id of the project's layout format (see [getLayoutFormat]); null when it matches none. */
    fun detectFormat(): String? = getLayoutFormat()?.id?.takeIf { it.isNotEmpty() }

    /** Points the project at [url], e.g. a raw PDF once its upload gave it an address (its [url] is its encoded id). */
    fun updateUrl(url: String) = setEncodedId(url)

    fun getRawPdfPath(): String = path ?: "".also { path = it }
    fun getRawPdfPassword(): String = password ?: "".also { password = it }
    fun getRawPdfOriginalPath() = originalPath

    fun getPermissions(): List<ProjectPermission>? {
        return permissions
    }

    fun setPermissions(permissions: List<ProjectPermission>?) {
        this.permissions = permissions?.toMutableList()
    }

    fun getTemplateId(): Long {
        return template
    }

    /** Whether the project was made from a company template (its id is set), whose restrictions then apply. */
    fun isTemplateLinked() = template > 0L

    val isTemplateLinked: Boolean @JvmName("isTemplateLinkedValue") get() = isTemplateLinked()

    fun setTemplateId(id: Long) {
        template = id
    }

    fun hasTemplateId(): Boolean {
        return template != -1L
    }

    fun getSlug(): RectF? {
        return slug
    }

    fun setSlug(slug: RectF?) {
        this.slug = slug
    }

    fun getBleed(): RectF? {
        return bleed
    }

    fun setBleed(bleed: RectF?) {
        this.bleed = bleed
    }

    fun getPrintable(): Boolean? {
        return isPrintable
    }

    fun getPrintProductType() = printProductType

    val printProduct: PrintProduct?
        get() = printProductType?.let { type -> PrintProduct.values().firstOrNull { it.type == type } }

    fun setPrintProductType(printProduct: String?) {
        this.printProductType = printProduct
    }

    fun setPrintable(printable: Boolean?) {
        this.isPrintable = printable
    }

    fun isRawPdf(): Boolean {
        return rawPdf
    }

    // Property forms of the checks above and below, as most callers read them.
    val isRawPdf: Boolean @JvmName("isRawPdfValue") get() = rawPdf
    val rawPdfPath: String @JvmName("rawPdfPathValue") get() = getRawPdfPath()
    val needsReload: Boolean @JvmName("needsReloadValue") get() = needsReload()
    val isOwnedByCurrentUser: Boolean @JvmName("isOwnedByCurrentUserValue") get() = isOwnedByCurrentUser()
    val isPrivate: Boolean @JvmName("isPrivateValue") get() = isPrivate()
    val isPrintOnly: Boolean @JvmName("isPrintOnlyValue") get() = isPrintOnly()
    val wasCreatedWithoutOpening: Boolean @JvmName("wasCreatedWithoutOpeningValue") get() = wasCreatedWithoutOpening()

    fun isServerProject() = !rawPdf

    /** A design lives on the server (any project but a raw PDF kept on the device). */
    fun isDesign() = !rawPdf

    val isDesign: Boolean @JvmName("isDesignValue") get() = isDesign()

    /** The project's id on the server, as requests and events name it. */
    val remoteId: String get() = getEncodedId()

    /** The design's id as notifications and links key it: its encoded id. */
    val id: String get() = getEncodedId()

    /** The project's designs: its pages. */
    val designs: List<Page> get() = pages

    val layoutFormat: LayoutFormat? @JvmName("layoutFormatValue") get() = getLayoutFormat()

    /** Whether the server marked the project printable (null when it didn't say). */
    @get:JvmName("printableValue")
    val printable: Boolean? get() = isPrintable

    /** Premium features apply: the user is premium or on a trial. */
    val isPremiumOrTrial: Boolean get() = isPremium || isTrialUser()

    /** Whether the project can be shared online (see [canBeShared]). */
    fun canShareOnline() = canBeShared()

    fun getCreatedAt() = createdAt

    fun getUpdatedAt() = updatedAt

    /**
     * A missing creator ID counts as owned by the current user.
     */
    fun isOwnedByCurrentUser() = createdById?.let { it == userIdInCompany } != false

    fun isPrivate() = !isPublic && !isTeamShared

    fun canBeShared() = isSharable && !isTemplate && (isOfflineMode() || !isBusinessAccount() || isBusinessAdmin()) &&
        !rawPdf && isOwnedByCurrentUser()

    /**
     * The debug package may always open in the editor; otherwise the project must be a PDF and PDF
     * editing must be allowed.
     */
    fun canOpenInEditor() = isDebugPackage() || isPdf && canEditPdfs()

    fun isPrintOnly(): Boolean {
        val printProduct = printProduct
        // The print product decides first; only without one does the layout format decide, and
        // null means not print only.
        val printOnly = if (printProduct != null) printProduct.isPrintOnly else getLayoutFormat()?.isPrintOnly
        return printOnly == true
    }

    val isDownloadable: Boolean get() = !rawPdf && isGridsMicroApp() && !isPrintOnly()

    val url: String
        get() = if (viewerUrl.isNotEmpty()) viewerUrl else if (rawPdf) getEncodedId() else getViewerUrl()

    fun getViewerUrl() =
        if (rawPdf)
            ""
        else
            (if (isOfflineMode()) ServerConfig.VIEWER_API_URL else ServerConfig.VIEWER_URL)
                .replace("//", "//viewer.") + getEncodedId()

    fun cancelPings(pageNumber: Int = 1, page: Page? = pages.getOrNull(pageNumber - 1), sizeToPing: String? = null) {
        val cancelled: Boolean? = when {
            // With a page and size only that one URL is cancelled; with a page alone all three
            // sizes are tried.
            page != null && sizeToPing != null -> page.getUrl(sizeToPing)?.let { pendingPings.remove(it) }
            page != null -> {
                val smallCancelled = page.getUrl("/344/")?.let { pendingPings.remove(it) } == true
                val mediumCancelled = page.getUrl("/877/")?.let { pendingPings.remove(it) } == true
                val largeCancelled = page.getUrl("/1754/")?.let { pendingPings.remove(it) } == true
                smallCancelled || mediumCancelled || largeCancelled
            }
            // With no page but page number 1, the URL is worked out from the first page key
            // instead.
            pageNumber == 1 && sizeToPing != null -> getPageUrl(sizeToPing)?.let { pendingPings.remove(it) }
            // Other page numbers without a page have no URL to cancel.
            pageNumber != 1 -> false
            else -> {
                val firstKey = firstPageKey

                if (firstKey != null) {
                    val smallCancelled = getPageUrl("/344/")?.let { pendingPings.remove(it) } == true
                    // The medium-size first page key and the small size are both removed; the
                    // small size is removed first so both are always tried.
                    pendingPings.remove(firstKey) == true || smallCancelled
                } else
                    null
            }
        }

        if (cancelled == true)
            log("PING CANCELLED FOR ${page?.getUrl("/877/") ?: firstPageKey}")
    }

    /**
     * Puts the preview of page [pageNumber] (1-based; [page], that page by default) at [size] (a size
     * segment such as "/344/") into the image cache, so it shows at once where the page opens next
     * (PageOrder does it when a page is tapped). Pages without an image have nothing to cache. GUESS.
     */
    fun cachePreview(pageNumber: Int, page: Page? = pages.getOrNull(pageNumber - 1), size: String) {
        val url = page?.getUrl(size) ?: return
        com.squareup.picasso.Picasso.get().load(url).fetch()
    }

    /** Whether the image of the page at [position] (0-based) is missing: a ping for it is pending */
    /**
     * The pages with edits stored on the device but not saved to the server (a stored version file
     * from the editor, see [Page.versionFile]); reads the disk.
     */
    val locallyModifiedPages: List<Page> get() = pages.filter { it.versionFile.exists() }

    /** Some page has edits stored on the device that the server's images do not show yet ([locallyModifiedPages]). */
    val isLocallyModified: Boolean get() = locallyModifiedPages.isNotEmpty()

    fun isPageMissing(position: Int): Boolean {
        val page = pages.getOrNull(position) ?: return false
        return listOf("/344/", "/877/", "/1754/").any { size -> page.getUrl(size)?.let { pendingPings[it] } == true }
    }

    /** Reads the print product type from the design's JSON [response] */
    fun loadPrintProduct(response: ApiResult<JSONObject>) {
        response.result?.optString("print_product_type")?.takeIf { it.isNotEmpty() }?.let { setPrintProductType(it) }
    }

    /**
     * Fetches the project again while [owner] lives; without [force] a project whose pages are loaded and
     * that needs no reload is passed back as it is. [callback] gets the fetched project, null on failure.
     */
    fun refresh(owner: Any?, force: Boolean, callback: suspend (Project?) -> Unit) {
        if (!force && !needsReload() && pages.isNotEmpty())
            launchOnMain(getLifecycleScope(owner)) { callback(this@Project) }
        else
            fetchProject(owner, getEncodedId(), callback)
    }

    fun pingMissing(
        context: Context,
        pageNumber: Int = 1,
        page: Page? = pages.getOrNull(pageNumber - 1),
        sizeToPing: String? = "/344/"
    ) {
        if (page != null)
            pingAndNotifyForProjectPage(context, pageNumber, page, sizeToPing)
        else if (pageNumber == 1 && pages.isNotEmpty())
            pingAndNotifyForProjectPage(context, 1, pages[0], sizeToPing)
    }

    fun pingAndNotifyForProjectPage(context: Context, pageNumber: Int, page: Page, sizeToPing: String?) {
        // Without a size the medium size is pinged.
        // A page without an image has nothing to ping for.
        val url = (if (sizeToPing != null) page.getUrl(sizeToPing) else page.getUrl("/877/")) ?: return

        // Only a pending entry set to true blocks a second ping for the same URL.
        if (pendingPings[url] == true) // Already being pinged
            return

        log("ABOUT TO PING FOR MISSING IMAGE $url")

        context.lifecycleScopeOrNull.safeLaunch {
            pingAndNotifyForProjectPage(url, page, sizeToPing, pageNumber)
        }
    }

    fun copyLinkToClipboard(generateLink: Boolean, activity: ToolbarActivity) {
        if (!isOfflineMode() && generateLink) {
            // A viewer URL already returned by generatelink is copied as is; only the default
            // viewer URL asks the server for a link.
            if (url != getViewerUrl()) {
                activity.copyToClipboard(
                    url, getTitle(), R.string.project_link_copied_to_clipboard, R.string.error, null
                )
            } else {
                // The activity is held weakly so the request callback does not keep a destroyed
                // activity alive; if it is gone the result is dropped.
                val activityRef = WeakReference(activity)
                activity.showProgress(R.string.processing)

                FirestarterK<JSONObject>(
                    activity.lifecycleScope,
                    "generatelink",
                    FormBody.Builder().add("id", getEncodedId()).build()
                ) { response ->
                    activityRef.get()?.let { currentActivity ->
                        currentActivity.hideProgress()
                        // An empty or missing link leaves the viewer URL unchanged and copies
                        // nothing.
                        val link = response.result?.optString("url").orEmpty()

                        if (link.isNotEmpty()) {
                            setViewerUrl(link)
                            currentActivity.copyToClipboard(
                                link, getTitle(), R.string.project_link_copied_to_clipboard, R.string.error, null
                            )
                        }
                    }
                }
            }
        } else {
            activity.copyToClipboard(
                getViewerUrl(), getTitle(), R.string.project_link_copied_to_clipboard, R.string.error, null
            )
        }
    }

    /**
     * Renames the design on the server (a PATCH of its "name", as the PDF import names a created
     * design); [callback] gets the server's answer on the main thread. The local title is left to
     * the caller ([updateTitle]) once the server took it.
     */
    fun rename(activity: FragmentActivity, repository: Repository, title: String, callback: (ApiResponse<Any?>) -> Unit) {
        activity.lifecycleScope.launch {
            callback(
                repository.request(
                    "brand/companies/%1\$s/designs/%2\$s".format(companyId(), getEncodedId()),
                    JSONObject().put("name", title).toJsonRequestBody(),
                    ServerConfig.API_URL,
                    method = MethodType.PATCH
                )
            )
        }
    }

    /** Takes [title] as the design's title on the device (after a [rename]). */
    fun updateTitle(title: String) = setTitle(title)

    fun deleteProject(activity: ToolbarActivity) {
        // Raw PDFs are removed from the device at once with no dialog, and their download and
        // export notifications are cancelled.
        val dialog = if (rawPdf) {
            clearPdfData(url)
            activity.deleteAndNotify(this)
            DownloadProjectService.pendingDownload = false
            NotificationService.cancelNotification<DownloadProjectService>(
                activity, NotificationService.notificationIdFor(url)
            )
            NotificationService.cancelNotification<PdfExportService>(
                activity, NotificationService.notificationIdFor(url)
            )
            null
        } else if (!isOfflineMode() && isOwnedByCurrentUser()) {
            when {
                // Other admins come first, then unconfirmed admins, then the plain
                // permanent-deletion warning; all confirm the same delete.
                otherAdmins -> activity.alertCompat(
                    R.string.therefore_you_cannot_delete_it_permanently_remove_yourself_q,
                    R.string.you_are_not_the_sole_creator,
                    RemoveProjectAlert(this, activity)
                )
                warnOfNonApprovedAdmins -> activity.alertCompat(
                    R.string.one_or_more_co_desygners_has_not_confirmed_status,
                    R.string.please_note,
                    DeleteProjectAlert(this, activity)
                )
                else -> activity.alertCompat(
                    R.string.project_deletion_is_permanent_are_you_sure_q,
                    R.string.delete_project_q,
                    DeleteRawProjectAlert(this, activity)
                )
            }
        } else {
            // Offline, or when not the owner, the dialog speaks of archiving; the same delete call
            // then removes only the user's own permission.
            activity.alertCompat(
                R.string.would_you_like_to_archive_the_selected_project_q,
                R.string.archive_project_q,
                ArchiveProjectAlert(this, activity)
            )
        }

        // Only dialogs are shown; the raw PDF branch gives null and shows nothing.
        dialog?.showWithTestKeys(projects.button.delete.key, null, projects.button.makePrivate.key)
    }

    fun makeProjectPrivateOnServer(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)
        val joProject = JSONObject().put("is_public", false).put("is_team_shared", false)

        FirestarterK<JSONObject>(
            url = "brand/companies/%1\$s/designs/%2\$s".format(companyId(), getEncodedId()),
            body = joProject.toJsonRequestBody(),
            server = ServerConfig.API_URL,
            method = MethodType.PATCH
        ) { response -> makeProjectPrivateResponse(activity, response) }
    }

    fun deleteProjectOnServerAndFromFeed(activity: ToolbarActivity?, context: Context?) {
        activity?.showProgress(R.string.processing)

        // Read once here because the permissions callback runs later; a zero means the user is not
        // loaded yet.
        val userId = userIdInCompany

        // Owners delete the design itself; others remove only their own collaboration permission.
        if (isOwnedByCurrentUser()) {
            FirestarterK<JSONObject>(
                url = "brand/companies/%1\$s/designs/%2\$s".format(companyId(), getEncodedId()),
                server = ServerConfig.API_URL,
                method = MethodType.DELETE
            ) { response -> deleteProjectOnServerAndFromFeedResult(activity, context, response) }
        } else if (userId != 0L) {
            FirestarterK<JSONArray>(
                url = "brand/companies/%1\$s/designs/%2\$d/permissions".format(companyId(), projectId),
                server = ServerConfig.API_URL
            ) { response ->
                val collaborationPermissionId = response.result
                    ?.filterJsonArray { it.optLong("user_id") == userId }
                    ?.firstOrNull()
                    ?.optLong("id") ?: 0L

                // With no permission for this user nothing is deleted on the server, and only the
                // deletion notice is shown.
                if (collaborationPermissionId != 0L) {
                    FirestarterK<JSONObject>(
                        url = "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d"
                            .format(companyId(), projectId, collaborationPermissionId),
                        body = JSONObject().put("id", collaborationPermissionId).toJsonRequestBody(),
                        server = ServerConfig.API_URL,
                        method = MethodType.DELETE
                    ) { response -> deleteProjectFromFeedResponse(activity, context, response) }
                } else {
                    activity?.hideProgress()
                    activity?.notifyDeleted()
                }
            }
        } else if (context != null) {
            // The user ID is not known yet, load the user first
            context.lifecycleScopeOrNull?.launch {
                // After loading, the call repeats once; if the ID is still zero it stops here, so
                // it cannot loop.
                Dorderio.userRepository.load()

                if (userIdInCompany != 0L)
                    deleteProjectOnServerAndFromFeed(activity, context)
                else {
                    activity?.hideProgress()
                    activity?.notifyDeleted()
                }
            }
        }
    }

    companion object {
        /**
         * The JPEG quality a page is sent at when the receiving app limits the page size: the
         * highest, as the size limit already keeps the file small.
         */
        val PAGE_SIZE_MAX: String get() = com.dorderio.app.network.Format.JPG.highQuality

        /** URLs of missing page images, `true` while a ping for them is pending */
        @JvmField
        val pendingPings = ConcurrentHashMap<String, Boolean>()

        /**
         * Pages captured at the point of serialisation, kept until the JSON has been deserialized into a new
         * instance.
         */
        @JvmField
        val pagesByKey: MutableMap<String, List<Page>> = Collections.synchronizedMap(WeakHashMap())

        /** Whether the given timestamp in seconds is unset or more than [minutes] minutes ago */
        @JvmStatic
        fun isOlderThan(timestamp: Long, minutes: Float): Boolean {
            if (timestamp > 0L) {
                // The timestamp is in seconds; for example 90 seconds ago gives 1.5 minutes, which
                // is older than 1.0.
                val diff = (System.currentTimeMillis() / 1000 - timestamp).toFloat()
                log("diff: $diff")
                val diffInMinutes = diff / 60
                log("diff in mins: $diffInMinutes")
                return diffInMinutes > minutes
            }
            // A timestamp of zero or less counts as older than any limit.
            return true
        }

        /** Page number for the given page index, taking the extra page of the print product into account */
        @JvmStatic
        fun getPageNumber(printProduct: PrintProduct?, index: Int): Int {
            val extraPageNumber = printProduct?.fakePageIndex
            // Reverse of getPageIndex; for example with extra page number 3: index 1 gives 2,
            // index 2 gives 3, and index 3 gives 3.
            return index + if (extraPageNumber != null && index >= extraPageNumber) 0 else 1
        }

        /**
         * Takes JSON created by [getCacheKey] and restores the cached [pages] if present.
         */
        fun fromExtra(json: String?): Project? {
            val project = json?.fromJsonOrNull(object : TypeToken<Project>() {}, "Extra ") ?: return null
            val cachedPages = pagesByKey[project.getEncodedId()]

            if (cachedPages != null)
                project.pages = cachedPages.toMutableList()
            else
                logW("No pages found when deserializing project " + project.getEncodedId().hideUrl())

            return project
        }

        fun fromPath(
            path: String,
            service: FileNotificationService? = null,
            prefs: SharedPreferences = userPrefs,
            originalPath: String? = "",
            folderId: Long? = null
        ): Project {
            // The URL stored for the path is used when present; otherwise the path itself serves
            // as the URL.
            val url = prefs.getString("prefsKeyUrlForPath_$path", path)!!

            return createFromUrl(url, prefs, originalPath = originalPath, folderId = folderId).also {
                addRawPdfIfNew(it, service, prefs)
            }
        }

        fun createFromUrl(
            url: String,
            prefs: SharedPreferences = userPrefs,
            name: String = prefs.getStringOrEmpty("prefsKeyNameForUrl_$url"),
            path: String = if (url.isUrl()) prefs.getStringOrEmpty("prefsKeyPdfFilePathForUrl_$url") else url,
            originalPath: String? = "",
            folderId: Long? = null
        ): Project = createFromNameAndEncodedId(url, prefs, name, path, originalPath, folderId)

        fun createFromNameAndEncodedId(
            url: String,
            prefs: SharedPreferences,
            name: String,
            path: String,
            originalPath: String?,
            folderId: Long?
        ): Project {
            val project = Project()

            // An empty original path means it is looked up from the path
            val originalPathToStore = if (originalPath != "") originalPath
            else prefs.getString("prefsKeyOriginalPathForPath_$path", null)

            var knownPath = path

            if (!originalPath.isNullOrEmpty()) {
                // Reuse the file of a known PDF imported from the same original path
                val knownUrl = prefs.getList("prefsKeyPdfUrls", object : TypeToken<List<String>>() {}).firstOrNull {
                    // Stored entries are either URLs, which map to a file path, or file paths
                    // themselves.
                    val pdfPath = if (it.isUrl()) prefs.getStringOrEmpty("prefsKeyPdfFilePathForUrl_$it") else it
                    prefs.getStringOrEmpty("prefsKeyOriginalPathForPath_$pdfPath") == originalPath
                }

                if (knownUrl != null)
                    knownPath = if (knownUrl.isUrl()) prefs.getStringOrEmpty("prefsKeyPdfFilePathForUrl_$knownUrl")
                    else knownUrl
            }

            // With an empty URL the file path serves as the encoded ID.
            project.setEncodedId(if (url.isEmpty()) knownPath else url)
            // Without a stored name the file name is shown.
            project.setName(name.ifEmpty { File(knownPath).name })
            project.setPath(knownPath)
            project.setOriginalPath(originalPathToStore)
            project.setPassword(decrypt(prefs.getStringOrEmpty("prefsKeyPdfPasswordForPath_$knownPath")))
            project.folderId = folderId ?: prefs.getLongOrZero("prefsKeyPdfFolderIdForPath_$knownPath")

            project.setProjectFormat(
                try {
                    // The string "{}" is treated as no stored value.
                    prefs.getString("prefsKeyPdfFormatForPath_$knownPath", null)
                        ?.takeIf { it != "{}" }
                        ?.fromJsonOrNull(object : TypeToken<LayoutFormat>() {}, "")
                } catch (t: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation is not swallowed; other
                    // errors leave the value null.
                    if (t is CancellationException) throw t
                    logException(Log.ERROR, t)
                    null
                }
            )

            project.setBleed(
                try {
                    prefs.getString("prefsKeyPdfBleedForPath_$knownPath", null)
                        ?.takeIf { it != "{}" }
                        ?.fromJsonOrNull(object : TypeToken<RectF>() {}, "")
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    logException(Log.ERROR, t)
                    null
                }
            )

            project.setSlug(
                try {
                    prefs.getString("prefsKeyPdfSlugForPath_$knownPath", null)
                        ?.takeIf { it != "{}" }
                        ?.fromJsonOrNull(object : TypeToken<RectF>() {}, "")
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    logException(Log.ERROR, t)
                    null
                }
            )

            // Every project built here is both a PDF and a raw PDF.
            project.markAsPdf()
            project.markAsRawPdf()

            return project
        }

        fun addRawPdfIfNew(project: Project, context: Context?, userPrefs: SharedPreferences) {
            if (!project.isRawPdf())
                return

            val pdfUrls = userPrefs.getList("prefsKeyPdfUrls", object : TypeToken<List<String>>() {})

            // New URLs are put at the front of the list; a URL already listed is neither moved nor
            // updated.
            if (!pdfUrls.contains(project.url)) {
                pdfUrls.add(0, project.url)
                userPrefs.putListAndApply("prefsKeyPdfUrls", pdfUrls, object : TypeToken<List<String>>() {})

                // The update is posted rather than run at once.
                postDelayed(0L) {
                    updateProject(context, project)
                }
            }
        }

        fun saveLastEdited(context: Context?, project: Project?, encodedId: String?) {
            if (encodedId == null) return

            try {
                val editor = userPrefs.beginEdit()

                if (context != null) {
                    updateLauncherShortcut(context, project, encodedId)
                }

                // The design name is only touched for non-raw projects; saving a raw PDF keeps the
                // last design name.
                if (project == null || !project.isRawPdf())
                    if (project != null && context != null) {
                        editor.putString("prefsKeyLastEditedProjectName", project.getTitle())
                    } else {
                        editor.remove("prefsKeyLastEditedProjectName")
                    }

                editor.putString(
                    if (project != null && project.isRawPdf()) "prefsKeyLastEditedPdfProject"
                    else "prefsKeyLastEditedDesignProject",
                    encodedId
                )
                // The general last-edited key is always written, alongside the PDF or design key.
                editor.putString("prefsKeyLastEditedProject", encodedId).apply()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(Log.ERROR, t)
            }
        }

        /**
         * Stores [encodedId] as the last edited project (see [saveLastEdited]); without a [project] the
         * design's [name] is kept as given, e.g. when settings are carried over from an older version.
         */
        fun setLastEditedProject(context: Context?, project: Project?, encodedId: String?, name: String?) {
            saveLastEdited(context, project, encodedId)
            if (project == null && encodedId != null && !name.isNullOrEmpty())
                userPrefs.beginEdit().putString("prefsKeyLastEditedProjectName", name).apply()
        }

        fun updateLauncherShortcut(
            context: Context,
            project: Project? = null,
            encodedId: String? = project?.getEncodedId(),
            title: String = project?.getTitle() ?: ""
        ) {
            // The shortcut is updated on the IO dispatcher, off the calling thread.
            doIo {
                com.dorderio.app.model.updateLauncherShortcut(context, encodedId, title, project)
            }
        }
    }
}
