/*
 * For each reminder entry, calls shareTo with the target's app, the post's id and text, and that
 * entry's reminder id; only the target half of each key is read. Entries are skipped while
 * activity is null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.shareTo
import java.util.Date

/**
 * Hands each push reminder of [thisPostNow] to the app of its target.
 */
suspend fun Schedule.shareReminders(
    pushReminderIds: MutableMap<Pair<SocialTarget, Date>, String>,
    thisPostNow: ScheduledPost
) {
    pushReminderIds.forEach { (targetAndDate, reminderId) ->
        activity?.let { shareTo(
                it,
                targetAndDate.first.app,
                thisPostNow.id,
                reminderId,
                thisPostNow.text
        ) }
    }
}
