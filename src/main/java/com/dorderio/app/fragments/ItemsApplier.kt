/*
 * Applies a loaded list of scheduled posts to the Schedule screen. It bounds the calendar's
 * selectable range, then either starts the unlock flow for a non-pro user with an empty list or
 * toggles the empty view and floating button, and finally marks the posts' dates.
 */
package com.dorderio.app.fragments

import android.view.View
import android.widget.LinearLayout
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.utilities.canUseProFeatures
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.core.base.runOnUi
import com.dorderio.core.util.Logger2
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.threeten.bp.LocalDate
import java.util.Date

fun Schedule.applyItems(items: Collection<ScheduledPost>?) {
    val firstItem = items?.firstOrNull()

    // Start at the first post's date if it already passed, else today
    val initialDate = firstItem?.dates?.minOrNull()
            ?.takeIf { it.before(Date()) }?.toLocalDate()
            ?: LocalDate.now()
    // The calendar's upper bound is d0(2L) applied to today's date.
    val maxDate = LocalDate.now().d0(2L)

    val calendar = getCachedView(ViewIds.calendar) as MaterialCalendarView?
    calendar?.state()?.edit()
            ?.setMinimumDate(CalendarDay.from(initialDate))
            ?.setMaximumDate(CalendarDay.from(maxDate))
            ?.commit()

    // Only a non-null empty list starts unlocking; null items go to the empty-view branch instead.
    if (items != null && items.isEmpty() && !canUseProFeatures()) {
        runOnUi(0L, unlockScheduler())
    } else {
        (getCachedView(ViewIds.llEmpty) as LinearLayout?)?.run {
            // Visibility follows Cache.scheduledPosts, not items; a null cache counts as
            // non-empty, so the empty view hides.
            visibility = if (Cache.scheduledPosts?.isEmpty() == true) {
                Event("cmdHideFab").postDelayed(0L)
                View.VISIBLE
            } else {
                // The show-FAB event is posted only when Logger2.isAttached returns true for this
                // fragment.
                if (Logger2.isAttached(this@applyItems))
                    Event("cmdShowFab", myPosts.button.schedulePost.key).postDelayed(0L)
                View.GONE
            }
        }
    }

    if (items != null && items.isNotEmpty())
        decorateDates(items)
}
