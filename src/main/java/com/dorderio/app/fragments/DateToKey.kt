/*
 * Maps a date to a key using ScheduledPost.formatDate with its flag set.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost
import java.util.Date

internal object DateToKey : (Date) -> Any? {
    override fun invoke(it: Date) = ScheduledPost.formatDate(it, true)
}
