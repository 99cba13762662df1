/*
 * A video editing project: an ordered list of parts (video, image, blank, fade, audio), the output
 * size and format, and the title of the file it is assembled into. Each project is stored as JSON
 * in preferences under a key made from its id, and an id list keeps them in order. Editing methods
 * take a snapshot of `validParts`, change `parts`, `persist()`, and then call `updateParts`, which
 * compares the two lists and posts add, delete and seek events. The companion loads stored
 * projects and builds new ones from blank, local files or URLs. Those builders run on the IO
 * dispatcher, and a URL is downloaded and a file converted before it becomes a part.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.MediaConverter
import com.dorderio.app.utilities.VideoFormats
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.widget.VideoAction
import com.dorderio.core.base.cacheFolder
import com.dorderio.core.base.getExternalPublicDirectory
import com.dorderio.core.base.getObject
import com.dorderio.core.base.newEditor
import com.dorderio.core.base.putObject
import com.dorderio.core.base.readString
import com.dorderio.core.base.readStringSet
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logError
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.mimeTypeFromExtension
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.reportException
import com.dorderio.core.util.scope
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.core.util.toJson
import com.dorderio.core.util.urlFileName
import com.dorderio.app.utilities.useSuspending
import com.dorderio.presentations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.min

/**
 * Identity is the id alone, a random UUID by default, so a copy read back from preferences equals
 * the live instance and both hash alike.
 */
class VideoProject(@field:KeepName val id: String = UUID.randomUUID().toString()) : ProjectItem() {
    override val descriptionFromMap: String
        get() = toJson()
    override val dimensionOverride: Int?
        get() = null
    override val thumbnail: ProjectThumbnail?
        get() = null
    /**
     * Nothing in this class sets or reads this override; it always starts at 0.
     */
    override var timestampMs = 0L

    /**
     * Null means no format was chosen, and `getAssembledFileExtension()` then falls back to the
     * first value of `VideoFormats.extensionForMimeType`.
     */
    @field:KeepName
    @SerializedName("assembledFileExtension")
    private var storedFileExtension: String? = null

    /**
     * Starts as the id, so an untitled project still has a distinct, usable file name until
     * `setTitle` runs.
     */
    @field:KeepName
    @SerializedName("title")
    private var storedTitle: String = id

    /** The extension of the assembled file, as callers read and write it. */
    var assembledFileExtension: String
        /**
         * The explicit JVM names keep these accessors from clashing with the
         * `getAssembledFileExtension()`/`setAssembledFileExtension()` functions below, which would
         * otherwise have the same JVM signatures.
         */
        @JvmName("assembledFileExtensionValue") get() = getAssembledFileExtension()
        @JvmName("assembledFileExtensionValue") set(value) = setAssembledFileExtension(value)

    /**
     * The stored value stays null when unset, but reads return 90; `canUseOriginalVideo` depends
     * on that with `quality!!`.
     */
    @field:KeepName
    var quality: Int? = null
        get() = field ?: 90

    // Deserialized projects may hold no list or a list that is unsafe to modify while iterating
    @field:KeepName
    var parts: MutableList<VideoPart> = CopyOnWriteArrayList()
        /**
         * JSON deserialization can put a null into this non-null field, so the null check is
         * needed even though the compiler calls it pointless.
         */
        @Suppress("SENSELESS_COMPARISON")
        get() {
            if (field == null)
                field = CopyOnWriteArrayList()
            else if (field !is CopyOnWriteArrayList)
                // The copy replaces the field, so later reads return the same copy-on-write list,
                // and iterating it while parts are added or removed cannot throw.
                field = CopyOnWriteArrayList(field)
            return field
        }

    /**
     * Width and height hold null when "automatic", meaning the size is derived from the media (see
     * `size`).
     */
    @field:KeepName
    private var width: Int? = null

    @field:KeepName
    private var height: Int? = null

    /**
     * Compared with the assembled file's modification time in
     * `assembledVideoFileIsUpToDateWithChanges`; `persist()` refreshes it unless `addDate` is
     * false.
     */
    @field:KeepName
    var lastModifiedMs: Long = System.currentTimeMillis()

    /**
     * Excluded from JSON. The `size` getter mutates and returns this same object on every read, so
     * a caller that keeps the returned `Size` sees it change on the next read.
     */
    @Transient
    @JvmField
    var cachedSize: Size? = Size(0f, 0f)

    /**
     * Transient and reused in the same way by `getDefaultSizeForProject()`, which overwrites its
     * inner sizes on each call.
     */
    @Transient
    @JvmField
    var cachedDefaultSize: DefaultSize? = DefaultSize()

    /**
     * The setter stores whole pixels, and the getter rebuilds the effective size from them, the
     * media and the format's presets.
     */
    var size: Size
        set(value) {
            // Rounding is upward, so 1280.2 becomes 1281. A result of 0 or less stores null, which
            // puts that dimension back on automatic.
            val newWidth = ceil(value.width).toInt()
            val newHeight = ceil(value.height).toInt()
            width = if (newWidth > 0) newWidth else null
            height = if (newHeight > 0) newHeight else null
        }
        get() {
            // Recreated when null, for example after reflection-based construction skipped the
            // initializer of this transient field.
            if (cachedSize == null)
                cachedSize = Size(0f, 0f)

            val size = cachedSize!!
            // This call also recomputes the shared default size from the current parts.
            val optimized = getDefaultSizeForProject().optimized

            val chosenWidth = width?.toFloat() ?: optimized.width
            val chosenHeight = height?.toFloat() ?: optimized.height

            size.width = chosenWidth
            size.height = chosenHeight

            // With presets for the format, the result is always a preset: the last one, in list
            // order, whose height is at most the chosen height, else the first. The explicit width
            // and height only steer which preset is picked.
            presetSizes?.let { presets ->
                val preset = presets.findLast { it.height <= size.height } ?: presets.first()

                size.width = preset.width
                size.height = preset.height

                return size
            }

            // Keep the aspect ratio when only one dimension was chosen
            if (hasWidth && !hasHeight)
                // Here `size.height` is still the optimized height. With optimized 1920x1080 and
                // width 1280, the height becomes 1280 / 1920 × 1080 = 720.
                size.height = chosenWidth / optimized.width * size.height
            else if (hasHeight && !hasWidth)
                size.width = chosenHeight / optimized.height * size.width

            return size
        }

    val hasWidth get() = width != null
    val hasHeight get() = height != null

    /**
     * Video and image parts count only with a file path. Blank parts always count. Audio and any
     * other type never appear here.
     */
    val validParts: ArrayList<VideoPart> get() {
        val validParts = arrayListOf<VideoPart>()

        parts.forEachIndexed { i, part ->
            when (part.type) {
                VideoPart.Type.VIDEO,
                VideoPart.Type.IMAGE -> {
                    if (part.path != null)
                        validParts += part
                }
                VideoPart.Type.BLANK -> {
                    validParts += part
                }
                // For example, [VIDEO, FADE, IMAGE, FADE] keeps the first fade and drops the
                // trailing one.
                VideoPart.Type.FADE -> {
                    val prior = parts.getOrNull(i - 1)
                    val subsequent = parts.getOrNull(i + 1)

                    // A fade is kept only when it has a positive duration and sits between two
                    // video or image parts; a fade at either end of the list, or next to any
                    // other kind of part, is left out.
                    if (part.duration > 0L && (prior?.isVideo == true || prior?.isImage == true) && (subsequent?.isVideo == true || subsequent?.isImage == true))
                        validParts += part
                }
                else -> {}
            }
        }

        return validParts
    }

    /**
     * Unlike `validParts`, this leaves out blanks and fades and keeps the media that has a path,
     * in list order.
     */
    val mediaParts: ArrayList<VideoPart> get() {
        val mediaParts = arrayListOf<VideoPart>()

        parts.forEach {
            if (it.isVideo || it.isImage) {
                if (it.path != null)
                    mediaParts += it
            }
        }

        return mediaParts
    }

    /**
     * Equality is by value of both sizes. The sizes are mutated in place by
     * `getDefaultSizeForProject()`.
     */
    class DefaultSize(
        val optimized: Size = Size(0f, 0f),
        val original: Size = Size(0f, 0f)
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DefaultSize) return false

            if (optimized != other.optimized) return false
            if (original != other.original) return false

            return true
        }

        override fun hashCode(): Int {
            var result = optimized.hashCode()
            result = 31 * result + original.hashCode()
            return result
        }

        override fun toString(): String {
            return "DefaultSize(optimized=$optimized, original=$original)"
        }
    }

    /**
     * Fills `original` from the largest media dimension, then derives `optimized` either from a
     * format preset or by capping the shorter side.
     */
    fun getDefaultSizeForProject(): DefaultSize {
        if (cachedDefaultSize == null)
            cachedDefaultSize = DefaultSize()

        val defaultSize = cachedDefaultSize!!
        val mediaParts = mediaParts

        // Prefers the largest non-placeholder video, then any non-placeholder part, then any part
        fun largest(candidates: List<VideoPart>, dimension: (VideoPart) -> Int): Int {
            // The `!!` holds because callers pass only non-empty lists. Width and height are
            // picked separately, so they can come from different parts.
            var value = dimension(candidates.maxByOrNull { if (!it.isPlaceholder && !it.isImage) dimension(it) else 0 }!!)

            // A result of 0 or less moves to the next, looser pass.
            if (value <= 0) {
                value = dimension(candidates.maxByOrNull { if (it.isPlaceholder) 0 else dimension(it) }!!)

                if (value <= 0)
                    value = dimension(candidates.maxByOrNull { dimension(it) }!!)
            }

            return value
        }

        val original = defaultSize.original

        // When no part has a path yet, video or image parts without one still give their base
        // size. With no such parts at all, the default is 1920x1080.
        val widthParts = mediaParts.ifEmpty { parts.filter { it.isVideo || it.isImage } }
        original.width = (if (widthParts.isNotEmpty()) largest(widthParts) { it.baseWidth } else 1920).toFloat()

        val heightParts = mediaParts.ifEmpty { parts.filter { it.isVideo || it.isImage } }
        original.height = (if (heightParts.isNotEmpty()) largest(heightParts) { it.baseHeight } else 1080).toFloat()

        val optimized = defaultSize.optimized

        // Same preset rule as in `size`, but matched against the original height. For example,
        // with presets of height 480, 720 and 1080 listed in that order and an original height of
        // 900, the 720 preset is chosen.
        presetSizes?.let { presetSizes ->
            val preset = presetSizes.findLast { it.height <= original.height } ?: presetSizes.first()

            optimized.width = preset.width
            optimized.height = preset.height

            return defaultSize
        }

        // GIF output caps the shorter side at 480, and other formats cap it at 1080.
        val maxOptimizedHeight = if (getAssembledFileExtension() == "gif") 480f else 1080f
        val fitsAlready = min(original.width, original.height) <= maxOptimizedHeight
        val isLandscape = original.width > original.height

        // The shorter side is scaled to the cap and the other side keeps the ratio. 3840x2160
        // becomes 1920x1080, and 2160x3840 becomes 1080x1920. A square 2000x2000 becomes
        // 1080x1080, and 1080x1920 already fits, so it is unchanged.
        optimized.width =
            if (fitsAlready) original.width
            else if (isLandscape) original.width * maxOptimizedHeight / original.height
            else min(original.width, maxOptimizedHeight)
        optimized.height =
            if (fitsAlready) original.height
            else if (!isLandscape) original.height * maxOptimizedHeight / original.width
            else min(original.height, maxOptimizedHeight)

        return defaultSize
    }

    /**
     * Null when the current format has no preset list; callers then fall back to computed sizes.
     */
    val presetSizes: List<Size>? get() = VideoFormats.presetSizes[getAssembledFileExtension()]

    /**
     * Falls back to the first part that is also valid, for example a blank, when no media part has
     * a path.
     */
    val firstPart: VideoPart? get() = parts.firstOrNull { (it.isVideo || it.isImage) && it.path != null } ?: run {
        val validParts = validParts

        parts.firstOrNull { it in validParts }
    }

    /**
     * Any `VideoProject` with the same id is equal, regardless of its other content.
     */
    override fun equals(other: Any?) = this === other || id == (other as? VideoProject)?.id

    override fun hashCode() =
        id.hashCode()

    /**
     * Separators are removed so the title can serve as a file name in `assembledVideoFile`.
     */
    override fun getTitle() = storedTitle.replace(File.separator, "")

    /**
     * The title is compared both with other projects' titles and with the file name its export
     * would get, so two projects never share an assembled file.
     */
    override fun setTitle(value: String) {
        // Reads every stored project and leaves this one out by id, so keeping the current title
        // is never seen as a collision.
        val allProjects = getAllProjects().apply { removeAll { it.id == id } }

        var newValue = value
        var iteration = 0
        // The candidate file name uses the current format, so the format should be set before the
        // title (as `create` does with `selectedPresetKey`).
        var newTitle = "$newValue.${getAssembledFileExtension()}"

        // Appends a counter until no other project uses the title or has a part from the exported file of that name
        search@ while (allProjects.isNotEmpty()) {
            // Each clash restarts the scan over all projects with the next counter, and the loop
            // ends only after a full pass finds no match.
            for (project in allProjects) {
                if (project.getTitle() == newValue || project.parts.any { it.originalUri?.substringAfterLast(File.separator) == newTitle }) {
                    // The counter is appended to the original value, not to the previous
                    // candidate. "Trip" becomes "Trip-1", then "Trip-2", never "Trip-1-2".
                    newValue = "$value-${++iteration}"
                    newTitle = "$newValue.${getAssembledFileExtension()}"
                    continue@search
                }
            }

            break
        }

        storedTitle = newValue
    }

    /**
     * The fallback depends on the iteration order of that map's values.
     */
    fun getAssembledFileExtension(): String = storedFileExtension ?: VideoFormats.extensionForMimeType.values.first()

    fun setAssembledFileExtension(type: String?) {
        this.storedFileExtension = type
    }

    /**
     * Sticker elements are kept by `StickerElements` under this project's id, not in the project's
     * own fields.
     */
    fun getStickerElements() = StickerElements.get(id)

    fun getStickerElementsJson(): String? = StickerElements.getJson(id)

    fun setStickerElements(stickerElements: String?) {
        StickerElements.set(id, stickerElements)
    }

    // A single untouched video in a codec other than MPEG or HEVC can be used as is
    fun canUseOriginalVideo(): Boolean {
        // Only a project with exactly one part qualifies, and that part must be a video whose
        // speed, volume, rotation, crop, mute and trim are all left at their defaults.
        if (parts.size == 1) {
            val part = firstPart

            if (part != null && part.isVideo && part.speedFactor == 1f && part.volume == 1f && part.rotation == 0 && part.cropArea == null
                && !part.isMuted && part.duration == part.baseDuration && part._trimStartTime == 0L && part.path != null) {
                val info = VideoProvider.getVideoInfo(part.path!!, null)

                if (info != null) {
                    // The codec just read is also stored on the part, so this check updates it as
                    // a side effect.
                    part.codec = info.codec

                    // An empty sticker list must serialize exactly as `[]`, no width or height may
                    // be set explicitly, and quality must be at least 90, which includes the
                    // default.
                    if (!part.codec.isNullOrEmpty() && !part.codec!!.startsWith("mpeg", true) && !part.codec!!.startsWith("hevc", true)
                        && getStickerElementsJson() == JSONArray().toString() && !hasWidth && !hasHeight && quality!! >= 90)
                        return true
                }
            }
        }

        return false
    }

    /**
     * Writes the whole project as JSON under its id key. The id list changes only when `addId` is
     * true.
     */
    fun persist(
        addId: Boolean = false,
        addDate: Boolean = true
    ) {
        val preferences = prefs

        // With `addDate` false, the assembled file's up-to-date check is not affected by this
        // save.
        if (addDate)
            lastModifiedMs = System.currentTimeMillis()

        // A later `persist` overwrites this entry. Nothing here merges changes with another
        // instance of the same id.
        preferences.putObject("prefsKeyVideoProjectForId_$id", this, null)

        // Moving the id to the front keeps the list ordered by most recent addition and free of
        // duplicates.
        if (addId) {
            // The read result is mutated below with remove and add.
            val projectIds: MutableList<String> = preferences.getObject("prefsKeyVideoProjects", object : TypeToken<MutableList<String>>() {})
            projectIds.remove(id)
            projectIds.add(0, id)

            preferences.putObject("prefsKeyVideoProjects", projectIds, object : TypeToken<MutableList<String>>() {})
        }
    }

    /**
     * The update event carries this instance, `reload` and whether the id was added to the list.
     */
    fun persistAndNotify(addId: Boolean = false, addDate: Boolean = true, reload: Boolean = false) {
        persist(addId, addDate)

        Event("cmdUpdateVideoProject", obj = this, info = reload, flag = addId).postDelayed(0L)
    }

    /**
     * Compares two snapshots of valid parts by equality and posts a delete event for each part
     * that disappeared and an add event for each new one. Each event's index is computed against
     * the list the part belongs to.
     */
    fun updateParts(
        originalSegments: List<VideoPart>,
        segments: List<VideoPart> = validParts,
        seekToPart: VideoPart? = null,
        source: String? = null
    ) {
        // `it !in segments` uses `VideoPart` equality, so a part that is in both lists produces no
        // event.
        val removedParts = originalSegments.filter { it !in segments }

        // Removals are posted from last to first, so a receiver removing at each index in turn
        // does not shift an earlier part it has not reached yet.
        for (i in removedParts.indices.reversed()) {
            val part = removedParts[i]
            val partTransitionIndex = part.findTransitionIndex(this, VideoPart.TransitionLinking.NONE, segments = originalSegments)

            Event("cmdDeleteVideoPart", arg1 = partTransitionIndex, tag = source, obj = this, info = part, flag = true).postDelayed(0L)
        }

        // Additions are posted in the order of the new list.
        val addedParts = segments.filter { it !in originalSegments }

        for (part in addedParts) {
            // Only the part named in `seekToPart` also gets a seek event, and only when its index
            // was found (index greater than -1).
            if (part == seekToPart) {
                val seekIndex = part.findTransitionIndex(this, segments = segments)

                if (seekIndex > -1)
                    Event("cmdSeekToSegmentOnAdd", arg1 = seekIndex, obj = this).postDelayed(0L)
            }

            val partTransitionIndex = part.findTransitionIndex(this, VideoPart.TransitionLinking.NONE, segments = segments)

            Event("cmdAddVideoPart", arg1 = partTransitionIndex, tag = source, obj = this, info = part, flag = part in segments).postDelayed(0L)
        }
    }

    /**
     * `saveVideo` runs on the IO dispatcher within the activity's coroutine context, so this call
     * returns at once.
     */
    fun save(
        activity: FragmentActivity,
        share: Boolean = false,
        brandKitContext: BrandKitContext? = null,
        folderId: Long = 0L,
        replace: Boolean = false,
        silent: Boolean = false,
        publishToYouTube: Boolean = false
    ) {
        activity.launchCatchingAll(dispatcher = ioDispatcher) {
            saveVideo(this@VideoProject, share, brandKitContext, folderId, replace, silent, publishToYouTube)
        }
    }

    /**
     * `shareAssembledVideoFile` is started on the main dispatcher in the activity's scope.
     */
    fun shareAssembledVideo(activity: FragmentActivity, extension: String = getAssembledFileExtension()) {
        activity.scope.launch(mainDispatcher) {
            shareAssembledVideoFile(activity, extension)
        }
    }

    /**
     * The deletion itself is left to the `ConfirmDelete` handler given to the dialog.
     */
    fun confirmDelete(activity: FragmentActivity) {
        activity.alertCompat(
            R.string.project_deletion_is_permanent_are_you_sure_q,
            R.string.delete_project_q,
            ConfirmDelete(this, activity)
        ).showWithButtonDescriptions(projects.button.delete.key)
    }

    /**
     * Checks whether the exported file already reflects the latest saved edits.
     */
    suspend fun assembledVideoFileIsUpToDateWithChanges(context: Context, extension: String): Boolean = withContext(ioDispatcher) {
        val file = assembledVideoFile(context, extension)

        // The edit time is rounded down to whole seconds because file times may be kept only to
        // the second. With 12,345,678 ms, the file needs a time of at least 12,345,000. A time of
        // 0 never counts as up to date.
        file.exists() && file.lastModified() >= lastModifiedMs - lastModifiedMs % 1000L && lastModifiedMs > 0L
    }

    /** The file the project is assembled into as [extension] (its title in the videos folder of that type). */
    suspend fun fileFor(context: Context, extension: String): File = assembledVideoFile(context, extension)

    /** Whether the assembled video as [extension] is on the device ([fileFor]). */
    suspend fun hasFile(context: Context, extension: String): Boolean = assembledVideoFile(context, extension).exists()

    /** The file of the project's assembled video in its own type (see [fileFor]). */
    suspend fun toFile(context: Context): File = fileFor(context, getAssembledFileExtension())

    /**
     * For example, title "Trip" with "mp4" gives "Trip.mp4" in the Movies-based videos folder;
     * "gif" uses the Pictures folder instead.
     */
    suspend fun assembledVideoFile(context: Context, extension: String = getAssembledFileExtension()): File = withContext(ioDispatcher) {
        File(videosFolder(context, extension), "${getTitle().replace(File.separator, "")}.$extension")
    }

    /**
     * An out-of-range position is reported and ignored, so nothing is removed, persisted or
     * posted.
     */
    fun deletePart(position: Int) {
        val part = parts.getOrNull(position) ?: run {
            reportException(Exception("Trying to access out of bounds video part, position $position for video with only ${parts.size} parts"))
            return
        }

        // Audio parts are never in `validParts`, so no snapshot is needed for them, and their
        // event index is their raw position.
        val previousValidParts: List<VideoPart> = if (part.isAudio) ArrayList() else validParts

        // The index is computed before removal, while the part is still in the list it is looked
        // up in.
        val partTransitionIndex = if (part.isAudio) position else part.findTransitionIndex(
            this,
            VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
            position,
            previousValidParts
        )
        // The removal is persisted before any events are posted, so listeners that reload see the
        // new state.
        parts.removeAt(position)
        persist(addId = true)

        // With the default `segments`, this compares against `validParts` after removal, which
        // also reports fades that stopped being valid because their neighbour is gone.
        if (!part.isAudio)
            updateParts(previousValidParts)

        // A part that was never valid (audio, or a stray fade) gets no event from `updateParts`,
        // so its deletion is posted here.
        if (part !in previousValidParts)
            Event("cmdDeleteVideoPart", arg1 = partTransitionIndex, obj = this, info = part).postDelayed(0L)

        // Files are removed off the main thread after the part is already out of the list.
        launchCatchingAll(dispatcher = ioDispatcher) { deletePartFiles(part) }
    }

    /**
     * Inserts a transition, blank or image part at `position`. A negative position or one past the
     * end appends instead.
     */
    fun addTransitionPart(
        position: Int,
        type: VideoPart.Type
    ): VideoPart {
        // `IMAGE` is the one accepted type for which `hasTransitionTitle` does not matter.
        if (!type.hasTransitionTitle && type != VideoPart.Type.IMAGE)
            throw IllegalArgumentException("Passed type must be a transition")

        val part = VideoPart(type)
        // Blanks last 3 s and other types 2 s, before the caps below.
        part.baseDuration = if (type == VideoPart.Type.BLANK) 3000L else 2000L

        // Snapshot taken before the insert, for the diff in `updateParts`.
        val previousValidParts = validParts

        val prior: VideoPart?
        val subsequent: VideoPart?

        if (position >= 0 && parts.size >= position) {
            // The neighbours are read before the insert, so `getOrNull(position)` is the part the
            // new one is placed in front of.
            prior = parts.getOrNull(position - 1)
            subsequent = parts.getOrNull(position)

            parts.add(position, part)
        } else {
            // When appending, only a prior neighbour exists.
            prior = parts.lastOrNull()
            subsequent = null

            parts += part
        }

        if (type != VideoPart.Type.BLANK) {
            if (prior?.isVideo == true || prior?.isImage == true)
                // A non-blank transition is capped at a quarter of each media neighbour's length
                // at its speed. With 6000 ms at speed 2, the cap is 6000 / 2 / 4 = 750 ms.
                part.baseDuration = min(part.baseDuration, (prior.timelineDuration / prior.speedFactor / 4f).toLong())

            if (subsequent?.isVideo == true || subsequent?.isImage == true)
                part.baseDuration = min(part.baseDuration, (subsequent.timelineDuration / subsequent.speedFactor / 4f).toLong())
        }

        // Stored before the events, like the other editing methods.
        persist(addId = true)

        val updatedValidParts = validParts

        // A transition that is not valid, such as a fade at the end, is not part of the diff, so
        // it is announced separately below.
        val isMuxed = part in updatedValidParts

        // The view seeks to the new part only when it is among the valid parts.
        updateParts(previousValidParts, updatedValidParts, if (isMuxed) part else null)

        if (!isMuxed) {
            val partTransitionIndex = part.findTransitionIndex(
                this,
                VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT,
                segments = updatedValidParts
            )

            Event("cmdAddVideoPart", arg1 = partTransitionIndex, obj = this, info = part).postDelayed(0L)
        }

        return part
    }

    /**
     * A `maxDuration` of 0 or less means no cap.
     */
    fun addVideoOrImage(
        context: Context,
        uri: String,
        fromUrl: Boolean,
        addToDownloads: Boolean,
        maxDuration: Int,
        onStart: ((Call?) -> Unit)?,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        // The snapshot is taken before the asynchronous creation starts, so it reflects the list
        // as it was when the call was made.
        val previousValidParts = validParts

        createVideoOrImage(context, uri, fromUrl, addToDownloads, onStart) { part, error ->
            if (part != null) {
                // The cap is applied to the base duration before the part is added, so the stored
                // part is already cut.
                if (maxDuration > 0 && part.baseDuration > maxDuration)
                    part.baseDuration = maxDuration.toLong()

                // Appended at the end, then persisted and diffed, with a seek to the new part.
                parts += part
                persist(addId = true)
                updateParts(previousValidParts, seekToPart = part)
            }

            // Runs for failures too, with a null part and the error.
            callback(part, error)
        }
    }

    /**
     * The new audio part is handed to `addAudioPart` together with any error and `onComplete`.
     */
    fun addAudio(context: FragmentActivity, path: String, onStart: ((Call?) -> Unit)?, onComplete: (VideoPart?, Throwable?) -> Unit) {
        createAudio(context, path, onStart) { part, error -> addAudioPart(this, part, error, onComplete) }
    }

    /**
     * Reads the audio file's info off the main thread and gives the callback either a new audio
     * part or the error.
     */
    fun createAudio(
        activity: FragmentActivity,
        path: String,
        onHeavyProcessing: ((Call?) -> Unit)?,
        callback: suspend AsyncContext<FragmentActivity>.(VideoPart?, Throwable?) -> Unit
    ) {
        // The callback runs inside this coroutine on the IO dispatcher, not on the main thread.
        activity.launchCatchingAll(activity.scope, ioDispatcher) {
            val result = try {
                val info = VideoProvider.readVideoInfo(File(path))

                // When no info can be read, the part keeps its default base duration.
                Result.success(VideoPart(VideoPart.Type.AUDIO).apply {
                    this.path = path

                    if (info != null)
                        baseDuration = info.duration
                })
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the coroutine stops instead of the callback
                // receiving it as an error.
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }

            callback(this, result.getOrNull(), result.exceptionOrNull())
        }
    }

    /**
     * Builds a video or image part from a local path or a URL. A URL is downloaded into the cache
     * first, GIFs and unsupported formats are converted, and images with an EXIF rotation are
     * re-encoded. The callback gets exactly one result on each path through the code, except when
     * a later call inside the same try fails.
     */
    fun createVideoOrImage(
        context: Context,
        uri: String,
        image: Boolean,
        fromGif: Boolean,
        onHeavyProcessing: ((Call?) -> Unit)?,
        callback: suspend AsyncContext<Context>.(VideoPart?, Throwable?) -> Unit
    ) {
        context.launchCatchingAll(context.scope, ioDispatcher) {
            // `needsConversion` reads as `fromGif || (!image && …)`. GIFs are always converted,
            // and other non-images are converted when their type does not map to a supported
            // extension.
            var downloaded = false

            // Formats that can't be used directly are converted first
            val needsConversion = fromGif || !image &&
                VideoFormats.extensionForMimeType[mimeTypeFromExtension(File(uri).extension)] !in VideoFormats.supportedExtensions

            val path: String

            // Only URLs are downloaded; any other string is used as a file path.
            if (uri.isUrl()) {
                val call = httpClient.newCall(Request.Builder().url(uri).build())

                val download = try {
                    // The cache subfolder is named after the URL without its last segment, with
                    // path separators replaced, so files from different URLs do not end up in the
                    // same place.
                    val folder = File(
                        cacheFolder,
                        uri.substringBeforeLast('/', uri).replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_')
                    )
                    folder.mkdirs()

                    val file = File(folder, urlFileName(uri).replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))

                    // Runs on the UI thread and receives the call before `execute()` blocks, so
                    // the download can be cancelled while it runs.
                    onUiThread { context.notifyPathReady(call, onHeavyProcessing) }

                    val stream = call.execute().body!!.source().inputStream()

                    stream.useSuspending { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }

                    // Records that `path` is now a local copy, which later decides `originalUri`
                    // and where a re-encoded image goes.
                    downloaded = true
                    Result.success(file.path)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }

                val downloadError = download.exceptionOrNull()

                if (downloadError != null) {
                    // A failure caused by cancelling the call is passed on with a null error, so
                    // the caller can tell a cancel from a real failure.
                    callback(this, null, if (call.isCanceled()) null else downloadError)
                    return@launchCatchingAll
                }

                path = download.getOrThrow()
            } else
                path = uri

            // Holds the most recent failure, which is passed on if no part can be built.
            var error: Throwable? = null

            val info = try {
                VideoProvider.readVideoInfo(File(path))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error = t
                null
            }

            // Stops early when video info is missing and conversion cannot help: either no
            // conversion is planned, or the input is a local file that does not exist.
            if (info == null && (!image || fromGif) && (!needsConversion || !uri.isUrl() && error is FileNotFoundException)) {
                callback(this, null, error)
                return@launchCatchingAll
            }

            // Conversion is attempted even when info is null, so a format that `readVideoInfo`
            // cannot read may still work once converted.
            val mediaPath: String? = if (needsConversion) {
                try {
                    // An earlier info error is cleared, so only a conversion failure is reported
                    // from here on.
                    error = null

                    onUiThread { context.notifyMediaPathReady(onHeavyProcessing) }

                    MediaConverter.convert(path)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    error = t
                    null
                }
            } else
                path

            // A video part needs both readable info and a usable media path. Converted GIFs also
            // end here as video.
            if ((!image || fromGif) && info != null && mediaPath != null) {
                val part = VideoPart(VideoPart.Type.VIDEO)

                // A mapping stored in preferences for this path wins. Otherwise the source is the
                // pre-conversion path for converted files or the URL for downloads, and it stays
                // null for plain local videos.
                part.originalUri = prefs.getString("prefsKeyOriginalPathForPath_$path", null)
                    ?: if (needsConversion) path else if (downloaded) uri else null
                part.path = mediaPath
                part.baseWidth = info.width
                part.baseHeight = info.height
                // The part was created as `VIDEO`, so this always takes `info.duration`.
                part.baseDuration = if (part.type == VideoPart.Type.IMAGE) 3000L else info.duration

                callback(this, part, null)
                return@launchCatchingAll
            }

            // Videos and GIFs that could not be built end here with the last error, which may be
            // null.
            if (!image || fromGif) {
                callback(this, null, error)
                return@launchCatchingAll
            }

            // From here on the input is a still image, and its info is optional.
            val result = try {
                error?.let { logError("Failed to retrieve stream information of image file $mediaPath", it) }

                val part = VideoPart(VideoPart.Type.IMAGE)

                // Orientation 1 is the EXIF "normal" value. Such images are used in place, and
                // only their bounds are decoded, to get the size without loading pixels.
                if (ExifInterface(path).getAttributeInt("Orientation", 1) == 1) {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)

                    part.path = path
                    part.baseWidth = options.outWidth
                    part.baseHeight = options.outHeight
                } else {
                    // Images with an EXIF orientation are re-encoded from the bitmap loaded through Picasso
                    val bitmap = picassoRequest(File(path)).get()

                    // The bitmap is recycled in `finally`, so it is freed even when writing the
                    // file fails.
                    try {
                        // A downloaded image is overwritten in place. A local one is copied into
                        // the cache, and the local path is kept as its source.
                        val file = if (downloaded) {
                            part.originalUri = uri
                            File(path)
                        } else {
                            part.originalUri = path

                            val folder = File(
                                cacheFolder,
                                uri.substringBeforeLast('/', uri).replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_')
                            )
                            folder.mkdirs()

                            File(folder, urlFileName(uri).replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))
                        }

                        // JPEG inputs stay JPEG, and any other extension is written as PNG.
                        val png = !path.endsWith(".jpg", true) && !path.endsWith(".jpeg", true)

                        FileOutputStream(file).compressBitmap(bitmap, png)

                        part.path = file.path
                        part.baseWidth = bitmap.width
                        part.baseHeight = bitmap.height
                    } finally {
                        bitmap.recycle()
                    }
                }

                // Still images get a fixed 3 s duration.
                part.baseDuration = 3000L
                callback(this, part, null)

                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }

            // Failures inside the image path reach the callback here as a null part with the
            // error.
            result.exceptionOrNull()?.let { callback(this, null, it) }
        }
    }

    /**
     * Part files and the stored JSON are removed on the IO dispatcher, while the deletion event is
     * posted at once. `getAllProjects` skips ids whose entry is gone.
     */
    fun delete(context: Activity) {
        launchCatchingAll(dispatcher = ioDispatcher) {
            parts.forEach { deletePartFiles(it) }
            prefs.removeKey("prefsKeyVideoProjectForId_$id")
        }

        Event("cmdDeleteVideoProject", id).postDelayed(0L)

        // A launcher shortcut that points to this project is updated with a null project.
        if (id == prefs.readString("prefsKeyLastEditedProject"))
            updateLauncherShortcut(null, context)
    }

    /**
     * Records this project as last edited and refreshes the launcher shortcut when an activity is
     * given. Any failure except cancellation is only logged.
     */
    fun updateLastEdited(activity: FragmentActivity?) {
        try {
            if (activity != null)
                updateLauncherShortcut(this, activity)

            val editor = prefs.newEditor()
            // This key is written on every call. The generic last-edited key below is written only
            // when the activity is idle.
            editor.putString("prefsKeyLastEditedVideoProject", id)

            val listener = activity as? VideoAction.Listener

            // Only an activity that implements `VideoAction.Listener` and has no action running is
            // told the project was opened.
            if (listener != null && listener.currentAction() == null) {
                listener.onVideoProjectOpened()

                editor.putString("prefsKeyLastEditedProject", id)
            }

            editor.apply()
        } catch (t: Throwable) {
            // Cancellation is let through so that the surrounding coroutine still stops.
            if (t is CancellationException)
                throw t

            logException(6, t)
        }
    }

    companion object {
        private fun updateLauncherShortcut(project: VideoProject?, activity: Activity) {
            // Runs the shortcut update through `launchCatchingAll`, so this function returns
            // before it finishes.
            launchCatchingAll {
                project.updateLauncherShortcut(activity)
            }
        }

        /** The video projects stored on this device (read afresh on each access). */
        @get:JvmName("allProjectsValue")
        val allProjects: ArrayList<VideoProject> get() = getAllProjects()

        /**
         * Reads the id list, then each project's JSON, keeping the list's order (newest additions
         * first, as `persist(addId = true)` writes it).
         */
        fun getAllProjects(): ArrayList<VideoProject> {
            val preferences = prefs

            // If the list cannot be read as JSON, a string set under the same key is converted and
            // stored back as a list. If that also fails, the key is removed and no projects are
            // returned.
            val projectIds: List<String> = try {
                preferences.getObject("prefsKeyVideoProjects", ProjectIdListToken())
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logException(6, t)

                // Falls back to a string set stored under the same key and stores it as a list
                try {
                    preferences.readStringSet("prefsKeyVideoProjects").toMutableList().also {
                        preferences.putObject("prefsKeyVideoProjects", it, ProjectIdListTokenCopy())
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t2: Throwable) {
                    reportException(Exception("Unable to read video projects list: " + preferences.readString("prefsKeyVideoProjects"), t2))
                    preferences.removeKey("prefsKeyVideoProjects")
                    emptyList()
                }
            }

            // Each call builds new instances, so edits to one result are not seen by another until
            // they are persisted.
            val projects = ArrayList<VideoProject>()

            for (key in projectIds) {
                var project: VideoProject? = null

                try {
                    val json = preferences.getString("prefsKeyVideoProjectForId_$key", null)

                    // Missing entries and empty `{}` objects are skipped, not turned into blank
                    // projects.
                    if (json != null && json != "{}")
                        // A parse failure yields null or is logged below; either way that id is
                        // skipped and the rest still load.
                        project = json.fromJsonOrNull(object : TypeToken<VideoProject>() {}, "")
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t

                    logException(6, t)
                }

                if (project != null)
                    projects += project
            }

            return projects
        }

        /**
         * The stored project a brand kit video named [name] stands for: the one with that title or
         * assembled file name ("title.extension"), or that id; else a new project titled [name].
         * Reads the stored projects (call it off the main thread).
         */
        fun load(name: String): VideoProject =
            getAllProjects().firstOrNull {
                // The first stored project matching any of the three forms wins. A new project
                // made when none matches is not persisted here.
                it.getTitle() == name || "${it.getTitle()}.${it.getAssembledFileExtension()}" == name || it.id == name
            } ?: VideoProject().apply { setTitle(name) }

        /**
         * The folder is created when missing; the result of `mkdirs` is not checked.
         */
        suspend fun videosFolder(context: Context, assembledFileExtension: String): File {
            // GIFs go under the public Pictures directory and all other formats under Movies, each
            // in an "<appName>_Videos" subfolder.
            val folder = if (assembledFileExtension.equals("gif", true))
                context.getExternalPublicDirectory(Environment.DIRECTORY_PICTURES)
            else
                context.getExternalPublicDirectory(Environment.DIRECTORY_MOVIES)

            // The subfolder name depends on `appName`.
            return File(folder, "${appName}_Videos").apply { mkdirs() }
        }

        /**
         * Builds an untitled project and adds one blank part, which also persists it and posts the
         * add events.
         */
        suspend fun createBlank(context: Context): VideoProject = withContext(ioDispatcher) {
            val project = VideoProject()
            val title = resourceString(R.string.untitled)
            val defaultPreset = VideoFormats.extensionForMimeType.values.first()

            project.setTitle(title)
            project.setAssembledFileExtension(defaultPreset)
            // Sets an explicit 1920x1080, so this project does not follow the media size until the
            // size is changed.
            project.size = Size(1920f, 1080f)

            var i = 1

            // Adds "_1", "_2", and so on while an exported file with the title already exists.
            // `setTitle` may change the title further to avoid other projects' names.
            while (project.assembledVideoFile(context, defaultPreset).exists()) {
                project.setTitle("${title}_$i")
                i++
            }

            // Position -1 appends, so the blank becomes the only part, lasting 3 s.
            project.addTransitionPart(-1, VideoPart.Type.BLANK)

            project
        }

        /**
         * Starts `loadBlankProject` in the activity's scope and returns at once.
         */
        fun createBlank(activity: FragmentActivity, callback: (VideoProject) -> Unit) {
            activity.scope.launchSafely {
                loadBlankProject(activity, callback)
            }
        }

        /**
         * A new project made from the file at [uri] (a video, GIF or image; a web address is
         * downloaded first - [onHeavyProcessing] is told of that or of a conversion); [onComplete]
         * gets the project once the file is its first part, or null and the error. The redirect's
         * [isSelectingVideo]/[isUsingSegments] are accepted as it passes them; the file decides the part's kind.
         */
        fun openFromUri(
            activity: FragmentActivity,
            uri: String,
            isSelectingVideo: Boolean,
            isUsingSegments: Boolean,
            onHeavyProcessing: ((Call?) -> Unit)? = null,
            onComplete: (VideoProject?, Throwable?) -> Unit
        ) {
            activity.scope.launch(ioDispatcher) {
                // The query string is removed before reading the extension, so "clip.GIF?x=1"
                // gives "gif".
                val extension = File(uri.substringBefore('?')).extension.lowercase()
                val fromGif = extension == "gif"
                // Images are recognized from the MIME type of the extension. GIFs are kept apart
                // so they can be converted to video.
                val image = !fromGif && mimeTypeFromExtension(extension)?.startsWith("image/") == true

                // A null `onHeavyProcessing` becomes a no-op, so the builder always receives a
                // function.
                buildProjectFromUri(uri, activity, null, fromGif, image, onHeavyProcessing ?: {}, onComplete)
            }
        }

        /**
         * A new project of the video (or GIF, [isGif]) at [uri], as [openFromUri] makes it, titled [assetName] when
         * given ([isSlideShow]: its part is one of a slideshow's): [done] gets the project, [failed] the error, both
         * on the main thread.
         */
        fun createFrom(
            activity: FragmentActivity,
            uri: String,
            isSlideShow: Boolean,
            isGif: Boolean,
            assetName: String?,
            done: (VideoProject) -> Unit,
            failed: (Throwable?) -> Unit
        ) = openFromUri(activity, uri, isSelectingVideo = !isSlideShow && !isGif, isUsingSegments = isSlideShow) { project, e ->
            activity.runOnUiThread {
                // Exactly one of the two callbacks runs, on the UI thread.
                if (project == null)
                    failed(e)
                else
                    done(project.apply { assetName?.takeIf { it.isNotBlank() }?.let { setTitle(File(it).nameWithoutExtension) } })
            }
        }

        /**
         * A new project of the picked file at [path] ([isImage]: a still image, [isGif]: a GIF,
         * converted first), titled [name] (else the file's name): [onCreated] gets the project as
         * soon as it exists, [onReady] once its part is added (it is then stored). Both run on the
         * main thread; nothing follows [onCreated] when the file cannot be used.
         */
        fun createFromMedia(
            activity: FragmentActivity,
            path: String,
            isImage: Boolean,
            isGif: Boolean,
            name: String?,
            onCreated: (VideoProject) -> Unit,
            onReady: (VideoProject) -> Unit
        ) {
            // The project is not stored until its part is added, because `addVideoOrImage`
            // persists on success.
            val project = VideoProject()
            project.setTitle(name?.takeIf { it.isNotBlank() }?.let { File(it).nameWithoutExtension } ?: File(path).nameWithoutExtension)
            // Runs on the calling thread, before any file work starts.
            onCreated(project)

            // -1 means no duration cap. The callback runs on a background coroutine, hence the
            // switch to the UI thread, and a failure is dropped without a call.
            project.addVideoOrImage(activity, path, isImage, isGif, -1, null) { part, _ ->
                if (part != null)
                    // Only a successful part leads to `onReady`.
                    activity.runOnUiThread { onReady(project) }
            }
        }

        /** A new blank project, as [createBlank] makes it. */
        fun create(activity: FragmentActivity, callback: (VideoProject) -> Unit) = createBlank(activity, callback)

        /**
         * A new project of the video (or, with [allowImages], image) at [uri]: [onHeavyProcessing]
         * gets the download call (or null) when fetching or converting takes a while, [onComplete]
         * the project once its part is added (null with the error otherwise).
         */
        fun create(
            context: FragmentActivity,
            uri: String,
            allowImages: Boolean,
            onHeavyProcessing: ((Call?) -> Unit)?,
            onComplete: (VideoProject?, Throwable?) -> Unit
        ) {
            // Runs the builder on the IO dispatcher in the activity's scope.
            context.scope.launch(ioDispatcher) {
                buildProjectFromUri(uri, context, null, false, allowImages, onHeavyProcessing ?: {}, onComplete)
            }
        }

        /**
         * Unlike the other `create` overloads, this one reports the created part, not the project.
         */
        fun create(
            context: FragmentActivity,
            uri: String,
            allowImages: Boolean = false,
            isStickerDesign: Boolean = false,
            selectedPresetKey: String? = null,
            onStart: ((Call?) -> Unit)? = null,
            onComplete: (VideoPart?, Throwable?) -> Unit
        ) {
            context.scope.launch(ioDispatcher) {
                // A new project with a random id, stored only once its part is added.
                val project = VideoProject()

                // The format is set before the title because `setTitle` checks for name clashes
                // using the exported file name, which includes the extension.
                if (selectedPresetKey != null)
                    project.setAssembledFileExtension(selectedPresetKey)

                // The title comes from the file name without its extension, and clashes get a "-n"
                // suffix.
                project.setTitle(File(uri).nameWithoutExtension)

                // Passes `onStart` through and applies no duration cap (-1).
                project.addVideoOrImage(context, uri, allowImages, isStickerDesign, -1, onStart) { part, throwable ->
                    onComplete(part, throwable)
                }
            }
        }
    }
}
