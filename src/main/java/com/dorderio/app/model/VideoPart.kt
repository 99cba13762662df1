/*
 * Models one element of a video project's timeline, which can be a video, image, blank frame,
 * fade, audio track or add placeholder. It carries the element's trim window, speed, crop,
 * rotation, flips and file paths, with all times in milliseconds. The stored end time is clamped
 * to baseDuration whenever it is read, and the trim accessors swap roles when reverse is set. The
 * display size comes from the base size after crop and rotation, and feeds both fitting and
 * getCropTransformation. findTransitionIndex maps any part to an index in the project's valid
 * segment list, and postUpdateEvent and the replace methods use that index when they post events
 * after swapping this part inside project.parts.
 */
package com.dorderio.app.model

import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.addVideoPart
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.videoSourcePicker
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlin.math.abs
import kotlin.math.max

class VideoPart(
    @field:KeepName
    var type: Type
) : Cloneable {
    /**
     * Each constant holds a test key, an icon and text ids; createTextId defaults to addTextId,
     * and a non-null transitionTitleId (set only for BLANK and FADE) makes hasTransitionTitle
     * true.
     */
    enum class Type(
        private val testKey: TestKey?,
        @DrawableRes override val iconId: Int,
        @StringRes val addTextId: Int,
        @StringRes val createTextId: Int = addTextId,
        @StringRes val transitionTitleId: Int? = null
    ) : RecyclerItem {
        VIDEO(
            addVideoPart.button.addVideo,
            R.drawable.ic_video_library_24dp,
            R.string.add_video,
            R.string.start_from_video
        ),
        IMAGE(
            addVideoPart.button.addImageOrGif,
            R.drawable.ic_collections_24dp,
            R.string.add_image_or_gif,
            R.string.start_from_image_or_gif
        ),
        BLANK(
            addVideoPart.button.addBlankFrame,
            R.drawable.ic_format_paint_24dp,
            R.string.add_blank_frame,
            R.string.start_from_blank,
            R.string.blank_frame
        ),
        FADE(
            addVideoPart.button.addFade,
            R.drawable.ic_fade_24dp,
            R.string.add_fade,
            transitionTitleId = R.string.fade
        ),
        AUDIO(
            audioPicker.button.addAudio,
            R.drawable.ic_library_music_24dp,
            R.string.add_audio
        ),
        ADD(
            null,
            R.drawable.ic_add_24dp,
            if (isVideoOrSompFlavor) R.string.add_segment else R.string.add_video
        ) {
            // ADD exposes a text id instead of a resolved title; title stays null, and the id
            // switches on the shared adding flag.
            override val titleId: Int get() = if (adding) addTextId else createTextId
            override val title: String? = null
        },
        ;

        companion object {
            /**
             * One flag shared by every constant; it switches title, titleId of ADD and
             * contentDescription between the add and create wording.
             */
            var adding: Boolean = false
        }

        override val titleId: Int? = null
        override val title: String? get() = getTextResource(if (adding) addTextId else createTextId)
        override val icon: Drawable? = null
        /**
         * While adding, this is the constant's own test key (null for ADD); otherwise only VIDEO,
         * IMAGE, BLANK and ADD map to videoSourcePicker keys, and FADE and AUDIO give null.
         */
        override val contentDescription: String?
            get() = if (adding)
                testKey?.key
            else {
                when (this) {
                    VIDEO -> videoSourcePicker.button.startFromVideo
                    IMAGE -> videoSourcePicker.button.startFromImageOrGif
                    BLANK -> videoSourcePicker.button.startFromBlank
                    ADD -> videoSourcePicker.button.addVideo
                    else -> null
                }?.key
            }

        val hasTransitionTitle get() = transitionTitleId != null
    }

    enum class TransitionLinking {
        NONE, NEAREST_PREFERRING_NEXT, NEAREST_PREFERRING_PREVIOUS, NEXT, PREVIOUS
    }

    companion object {
        /**
         * Each segment adds timelineDuration / speedFactor, truncated per segment; a 4000 ms video
         * at speed 2 adds 2000, and a 3000 ms image adds 1000 / (1000/3000) = 3000.
         */
        fun getTotalDuration(segments: List<VideoPart>): Long {
            var duration = 0L
            segments.forEach { duration += (it.timelineDuration / it.speedFactor).toLong() }
            return duration
        }
    }

    /**
     * Index in [segments] of the segment this part is or is linked to, or -1 if there is none.
     */
    fun findTransitionIndex(
        project: VideoProject,
        mode: TransitionLinking = TransitionLinking.NEAREST_PREFERRING_NEXT,
        partIndex: Int = project.parts.indexOf(this),
        segments: List<VideoPart> = project.validParts
    ): Int {
        if (segments.isEmpty())
            return -1

        // A part that is itself a segment links to its own index, whatever the mode.
        if (segments.contains(this))
            return segments.indexOf(this)

        // A video or image that is not among the segments has nothing to link to, and NONE
        // disables linking for every other type.
        if (isVideo || isImage || mode == TransitionLinking.NONE)
            return -1

        // Audio links to the segment its positionTime falls in; with effective lengths 2000 and
        // 3000 and position 2500, time reaches 2000 (< 2500) and then 5000, giving 1, while a
        // position of exactly 2000 gives 0 and positions past the end give the last index.
        if (isAudio) {
            // walk the timeline segment by segment towards this part's position
            var index = -1
            var time = 0L

            do {
                index++
                val segment = segments[index]
                val segmentDuration = (segment.timelineDuration / segment.speedFactor).toLong()
                time += segmentDuration
            } while (index < segments.lastIndex && time < positionTime)

            return index
        }

        // The search walks outward by distance d. The next flag guards the lower-index neighbour
        // part1, and prev guards the higher-index neighbour part2, so PREVIOUS searches only
        // earlier parts and NEXT only later ones.
        var track = -1
        var d = 1
        var prev = mode != TransitionLinking.PREVIOUS
        var next = mode != TransitionLinking.NEXT

        while (track < 0 && (prev || next)) {
            val part1 = if (next) project.parts.getOrNull(partIndex - d) else null
            val part2 = if (prev) project.parts.getOrNull(partIndex + d) else null

            // The preferred side is checked first in each step, and the other side writes track
            // only if it is still negative, so a tie at equal distance goes to the preferred side.
            // For BLANK or FADE the nearest neighbour on a side is always taken, even if indexOf
            // gives -1. For other types, non-video and non-image neighbours are skipped, and a
            // side stops at one that is itself a segment.
            if (mode == TransitionLinking.PREVIOUS || mode == TransitionLinking.NEAREST_PREFERRING_PREVIOUS) {
                if (next) {
                    if (part1 != null)
                        if (part1.isVideo || part1.isImage || type == Type.BLANK || type == Type.FADE) {
                            track = segments.indexOf(part1)
                            next = false
                        } else {
                            if (part1 in segments)
                                next = false
                        }
                    else
                        next = false
                }

                if (prev) {
                    if (part2 != null)
                        if (part2.isVideo || part2.isImage || type == Type.BLANK || type == Type.FADE) {
                            if (track < 0)
                                track = segments.indexOf(part2)
                            prev = false
                        } else {
                            if (part2 in segments)
                                prev = false
                        }
                    else
                        prev = false
                }
            } else if (mode == TransitionLinking.NEXT || mode == TransitionLinking.NEAREST_PREFERRING_NEXT) {
                if (prev) {
                    if (part2 != null)
                        if (part2.isVideo || part2.isImage || type == Type.BLANK || type == Type.FADE) {
                            track = segments.indexOf(part2)
                            prev = false
                        } else {
                            if (part2 in segments)
                                prev = false
                        }
                    else
                        prev = false
                }

                if (next) {
                    if (part1 != null)
                        if (part1.isVideo || part1.isImage || type == Type.BLANK || type == Type.FADE) {
                            if (track < 0)
                                track = segments.indexOf(part1)
                            next = false
                        } else {
                            if (part1 in segments)
                                next = false
                        }
                    else
                        next = false
                }
            }

            // Each side stops once getOrNull runs off the list, so the loop ends at the latest
            // when both ends are passed.
            d++
        }

        return track
    }

    @KeepName
    var path: String? = null // file path

    /**
     * Used only through speedFactor, and only for video and audio parts.
     */
    @KeepName
    private var speed = 1f // default 1f

    @KeepName
    var volume = 1f // default 1f

    /**
     * For parts that are not video or audio, dividing the fixed 1000 ms timeline length by this
     * factor gives back baseDuration; a baseDuration of 0 makes the factor Infinity, so that part
     * contributes 0.
     */
    val speedFactor: Float
        get() = if (!isVideo && !isAudio) 1000f / duration else speed

    @KeepName
    var baseDuration = 0L // in millisec
        set(value) {
            // endTime follows the new base when it was unset, when it equalled the old base
            // (untrimmed) or when it would exceed the new base; so base 10000 with end 10000 set
            // to 8000 gives end 8000, while end 6000 stays 6000.
            if (endTime == 0L || endTime == field || endTime > value)
                endTime = value
            field = value
        }

    @SerializedName("endTime")
    var endTime: Long = 0L // in millisec
        get() {
            // Reading resolves 0 (untrimmed) and values past the base to baseDuration and stores
            // the result in the field.
            if (field == 0L || field > baseDuration) {
                field = baseDuration
            }
            return field
        }

    /**
     * Trim start measured in the forward direction of the source, serialized as startTime.
     */
    @SerializedName("startTime")
    var _trimStartTime: Long = 0L // in millisec

    /**
     * Reverse mirrors the trim window; with base 10000, start 2000 and end 7000, trimStartTime is
     * 3000, playbackEnd is 8000 and sourceStartTime is 7000, and the length stays 5000.
     */
    val trimStartTime: Long
        get() = if (reverse) baseDuration - endTime else _trimStartTime

    val playbackEnd: Long
        get() = if (reverse) baseDuration - _trimStartTime else endTime

    val sourceStartTime: Long
        get() = if (reverse) endTime else _trimStartTime

    @KeepName
    var positionTime = 0L // position in the project timeline

    @KeepName
    var baseHeight = 0 // video or image height in pixels
        set(value) {
            // A smaller height pulls the crop bottom in and moves the top so at least 40 px remain
            // where possible, never below 0; a crop from 980 to 1060 with new height 1000 becomes
            // 960 to 1000.
            cropArea?.let {
                if (it.bottom > value) {
                    it.bottom = value

                    if (it.top > value - 40) it.top = max(value - 40, 0)
                }
            }

            field = value
        }

    @KeepName
    var baseWidth = 0 // video or image width in pixels
        set(value) {
            // Same clamping as baseHeight, applied to the crop's right and left edges.
            cropArea?.let {
                if (it.right > value) {
                    it.right = value

                    if (it.left > value - 40) it.left = max(value - 40, 0)
                }
            }

            field = value
        }

    @KeepName
    var originalUri: String? = null

    @KeepName
    var rotation = 0 // rotation angle in degrees

    /**
     * Transient, so Gson skips it and it is not carried over by clone.
     */
    @JvmField
    @Transient
    var cachedSize: Size? = Size(0f, 0f)

    /** This part's shown size fitted into [projectSize] with its aspect ratio kept (a stretched part fills it). */
    fun fitTo(projectSize: Size): Size = com.dorderio.app.utilities.fitSize(getScaledSize(projectSize), projectSize)

    /**
     * Stretched parts take projectSize as it is; otherwise the display size is written into the
     * reused cachedSize, so an earlier returned Size changes on the next call.
     */
    fun getScaledSize(projectSize: Size) = cachedSize.let { c ->
        if (fitStretch) projectSize else {
            if (c != null) {
                c.width = displayWidth.toFloat()
                c.height = displayHeight.toFloat()
            } else {
                cachedSize = Size(displayWidth.toFloat(), displayHeight.toFloat())
            }

            cachedSize!!
        }
    }

    @KeepName
    var codec: String? = null

    @KeepName
    var color: String? = null

    @KeepName
    var reversePath: String? = null // reversed file path

    @KeepName
    var cropArea: Rect? = null // crop rectangle in pixels of the base size

    /**
     * Crop edges become fractions of the base size, so (100,50)-(500,350) on 1000x500 gives 0.1,
     * 0.1, 0.4, 0.6; without a crop, a transformation is still built when the part is flipped or
     * rotated, and otherwise the result is null.
     */
    fun getCropTransformation(fitSize: Size): CropTransformation? =
        (cropArea?.let { c ->
            CropTransformation(
                c.left.toFloat() / baseWidth,
                c.top.toFloat() / baseHeight,
                c.width().toFloat() / baseWidth,
                c.height().toFloat() / baseHeight
            )
        } ?: if (flipHorizontally || flipVertically || rotation != 0)
            CropTransformation(1f, 1f)
        else
            null
        )?.apply {
            this.rotation = this@VideoPart.rotation.toFloat().let { if (CropTransformation.isInvalid(it)) 0f else it }
            // Stretched parts scale by fit size over display size, so 1920 over 960 gives 2;
            // values rejected by isInvalid fall back to 1, and rotation falls back to 0.
            this.scaleX = (if (this@VideoPart.fitStretch)
                fitSize.width / this@VideoPart.displayWidth
            else
                1f).let { if (CropTransformation.isInvalid(it)) 1f else it }
            this.scaleY = (if (this@VideoPart.fitStretch)
                fitSize.height / this@VideoPart.displayHeight
            else
                1f).let { if (CropTransformation.isInvalid(it)) 1f else it }
            this.flipHorizontally = this@VideoPart.flipHorizontally
            this.flipVertically = this@VideoPart.flipVertically
            this.flipMode = CropTransformation.FlipMode.AFTER_CROP_AND_ROTATE
        }

    @KeepName
    var fitStretch = false

    @KeepName
    var flipHorizontally = false

    @KeepName
    var flipVertically = false

    @KeepName
    var loop = false

    @KeepName
    var reverse = false

    /** Whether the part is paid stock media */
    @KeepName
    var paid = false

    /** The purchase data of a paid part, until the purchase went through */
    @KeepName
    var purchaseJson: String? = null

    /**
     * Deep copy by a JSON round trip, so only serialized fields survive; the !! throws if parsing
     * yields null.
     */
    public override fun clone(): VideoPart =
        fromJsonOrNull<VideoPart>(toJson(), object : TypeToken<VideoPart>() {}, "")!!

    val file: File? get() = path?.let { File(it) }

    val sourceUri: String? get() = originalUri ?: path

    /**
     * Rotations that are odd multiples of 90 swap width and height, and the crop size replaces the
     * base size when present; a 1920x1080 base rotated 90 with no crop displays 1080 wide.
     */
    val displayWidth
        get() =
            if (rotation % 180 == 0)
                cropArea?.width() ?: baseWidth
            else
                cropArea?.height() ?: baseHeight

    val displayHeight
        get() =
            if (rotation % 180 == 0)
                cropArea?.height() ?: baseHeight
            else
                cropArea?.width() ?: baseWidth

    /**
     * For video and audio this is the trim window length, which is the same in both directions
     * because reverse only mirrors it; reading also clamps the stored endTime.
     */
    val duration: Long // duration of audio or video part
        get() {
            return if (isVideo || isAudio) {
                if (endTime == 0L || endTime > baseDuration)
                    endTime = baseDuration

                playbackEnd - trimStartTime
            } else {
                baseDuration
            }
        }

    val timelineDuration: Long
        get() = when (type) {
            Type.VIDEO, Type.AUDIO -> duration
            // These types always take 1000 ms on the timeline, and their real length enters only
            // through speedFactor.
            Type.IMAGE, Type.BLANK, Type.FADE -> 1000L
            Type.ADD -> 0L
        }

    val isAudio: Boolean
        get() = type == Type.AUDIO

    /**
     * Below 3000 ms (the larger of the two values) only an exact match counts; otherwise 1% of
     * that larger value is allowed, so base 10000 against 10080 passes with tolerance 100.
     */
    fun isNearBaseDuration(l: Long): Boolean {
        val d = max(baseDuration, l)
        return if (d < 3_000L) l == baseDuration else abs(l - baseDuration) <= d / 100
    }

    val isImage: Boolean
        get() = type == Type.IMAGE

    val hasTransitionTitle: Boolean
        get() = type.hasTransitionTitle

    val isVideo: Boolean
        get() = type == Type.VIDEO

    fun clearReversePath() {
        reversePath = null
    }

    /**
     * The project is persisted before the index is computed and the cmdUpdateVideoPart event is
     * posted with no delay.
     */
    fun postUpdateEvent(project: VideoProject, postView: Boolean) {
        project.persist(true)
        val i = findTransitionIndex(project)
        Event("cmdUpdateVideoPart", transitionIndex = i, project = project, part = this, postView = postView).postDelayed(0L)
    }

    fun replaceVideoOrImage(
        activity: FragmentActivity,
        project: VideoProject,
        uri: String,
        b: Boolean,
        b2: Boolean,
        loading: (List<Any?>?) -> Unit,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        val list = project.validParts
        // The valid list is taken before picking, so the check refers to the state before
        // replacement and the same list is handed to updateParts.
        val wasInvalid = this !in list

        VideoProject.pickVideoOrImage(activity, uri, b, b2, loading) { asyncContext, part, e ->
            if (part != null) {
                // This part must still be in project.parts, since an indexOf result of -1 would
                // make the assignment throw.
                project.parts[project.parts.indexOf(this)] = part

                // Any reversed copy the new part carries is deleted and cleared, so the
                // replacement starts without one.
                if (part.reversePath != null) {
                    File(part.reversePath!!).delete()
                    part.clearReversePath()
                }

                // the local copy of a part with another source is no longer needed
                if (sourceUri != null && sourceUri != path && sourceUri != part.sourceUri)
                    File(path!!).delete()

                // A previously invalid part is persisted here and re-laid out through updateParts;
                // a valid one goes through postUpdateEvent, which persists on its own.
                if (wasInvalid)
                    project.persist(true)

                asyncContext.uiThread {
                    if (wasInvalid)
                        project.updateParts(list, seekToPart = part)
                    else
                        part.postUpdateEvent(project, true)

                    callback(part, null)
                }
            } else {
                // A failed pick reports its error on the UI thread, and the project is left
                // unchanged.
                asyncContext.uiThread { callback(null, e) }
            }
        }
    }

    fun replaceAudio(
        activity: FragmentActivity,
        project: VideoProject,
        uri: String,
        loading: (List<Any?>?) -> Unit,
        callback: (VideoPart?, Throwable?) -> Unit
    ) {
        VideoProject.pickAudio(activity, uri, loading) { asyncContext, part, e ->
            val wasInvalid = file?.exists() != true

            if (part != null) {
                project.parts[project.parts.indexOf(this)] = part

                if (part.reversePath != null) {
                    File(part.reversePath!!).delete()
                    part.clearReversePath()
                }

                if (wasInvalid)
                    project.persist(true)

                asyncContext.uiThread {
                    if (wasInvalid) {
                        // A replaced invalid audio part is announced as newly added, with its
                        // timeline position passed as text.
                        val i = part.findTransitionIndex(project)
                        Event("cmdAddVideoPart", part.positionTime.toString(), transitionIndex = i, project = project, part = part).postDelayed(0L)
                    } else
                        part.postUpdateEvent(project, true)

                    callback(part, null)
                }
            } else {
                asyncContext.uiThread { callback(null, e) }
            }
        }
    }
}
