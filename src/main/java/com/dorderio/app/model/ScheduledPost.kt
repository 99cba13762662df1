package com.dorderio.app.model

import androidx.annotation.Keep
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * A design scheduled to be posted to one or more social accounts at one or more times
 * (ScheduledPostParser reads it from the scheduler). The server keeps one post per account and
 * time: [postIds] holds their ids.
 */
@Keep
class ScheduledPost(
    /** The server's post id for each (account, time). */
    val postIds: MutableMap<Pair<SocialTarget, Date>, String>,
    val targets: MutableSet<SocialTarget>,
    val dates: MutableSet<Date>,
    /** The Pinterest boards the post goes to. */
    val boards: MutableSet<Board>,
    val link: String,
    val caption: String,
    val text: String,
    /** When the post (and its image) was last made (seconds). */
    val modifiedAt: Long,
    /** The image that is posted. */
    val imageUrl: String,
    val projectId: String,
    val designId: Long,
    val size: Size?,
    val posted: Boolean,
    val failed: Boolean
) {
    val mPostIds get() = postIds
    val mActiveTargets get() = targets
    val mTimes get() = dates
    val times get() = dates

    // The names fetchScheduledPosts merges equal posts by.
    val details get() = postIds
    val targetIds get() = targets
    val postTimes get() = dates
    val isPosted get() = posted
    val imageUrls: MutableSet<String> = linkedSetOf(imageUrl)

    val pageId get() = designId
    val pageThumbUrl get() = imageUrl
    val previewUrl get() = imageUrl
    val imageTimestamp get() = modifiedAt

    val title get() = caption
    val description get() = text

    val isPublished get() = posted
    val hasFailed get() = failed
    val isDone get() = posted || failed
    val pending get() = !posted && !failed

    /** The first time it is posted at (seconds). */
    val scheduledAt: Long get() = (dates.minOrNull()?.time ?: 0L) / 1000L
    val scheduledTime: Long get() = scheduledAt

    /** All its times have passed. */
    val isPast: Boolean get() = dates.all { it.before(Date()) }

    /** Its times, one a line. */
    val timeText: String get() = dates.sorted().joinToString("\n") { dateTimeFormat.format(it) }

    /** [timeText], in the call form the schedule list uses. */
    fun time(): String = timeText

    /**
     * The same post: one design with the same words, whatever its accounts and times (the server keeps one post per
     * account and time; fetchScheduledPosts folds equal ones into one, and the schedule list finds the cached one
     * of a copy it split per time).
     */
    override fun equals(other: Any?): Boolean = other is ScheduledPost && other.designId == designId &&
            other.projectId == projectId && other.caption == caption && other.link == link && other.text == text

    override fun hashCode(): Int = listOf(designId, projectId, caption, link, text).hashCode()

    /** A Pinterest board of the account [targetId]. */
    @Keep
    data class Board(val id: String, val name: String, val targetId: String)

    companion object {
        // Set to the user's locale when the app starts.
        var dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        var dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        var timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        var amPmFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

        /** Posts are scheduled in steps of this many minutes. */
        private const val MINUTE_STEP = 5

        /** A post time written out in full: the full date, with [withTime] also its time. */
        fun formatScheduledTimeFully(date: Date, withTime: Boolean): String {
            val day = DateFormat.getDateInstance(DateFormat.FULL).format(date)
            return if (withTime) "$day ${timeFormat.format(date)}" else day
        }

        /** Whole minutes: drops seconds and milliseconds. */
        fun clearSeconds(calendar: Calendar) {
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
        }

        /** The post still waits to go out: it hasn't failed and one of its times is still ahead. */
        fun isScheduled(post: ScheduledPost) = !post.failed && post.dates.any { it.after(Date()) }

        /** A time as the scheduler keeps it: whole minutes. */
        fun normalize(calendar: Calendar) = clearSeconds(calendar)

        /** Posts go out at the earliest this many minutes from now. */
        private const val MINIMUM_DELAY_MINUTES = 20

        /** Moves [calendar] to the earliest time a post can be scheduled from it: 20 minutes on, rounded to the step. */
        fun applyMinimumDelay(calendar: Calendar) {
            calendar.add(Calendar.MINUTE, MINIMUM_DELAY_MINUTES)
            roundMinutes(calendar)
        }

        /** Moves the time on to the next step of [MINUTE_STEP] minutes. */
        fun roundMinutes(calendar: Calendar) {
            clearSeconds(calendar)
            val minute = calendar[Calendar.MINUTE]
            val rest = minute % MINUTE_STEP
            if (rest != 0)
                calendar.add(Calendar.MINUTE, MINUTE_STEP - rest)
        }
    }
}
