/*
 * Applies a duration typed for one part: a parsed number becomes the part's base duration, then
 * the list entry is refreshed and an update event is posted for the project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.parseInt
import com.dorderio.presentations.R

class DurationUpdater(val part: VideoPart, val parts: VideoParts) : (String) -> Int? {
    override fun invoke(text: String): Int? {
        val duration = text.parseInt()
        // A null result means the value was accepted; otherwise the string resource id of the
        // error message is returned.
        return if (duration != null) {
            part.baseDuration = duration.toLong()
            parts.updateItem(part)
            part.postUpdateEvent(parts.project, false)
            null
        } else R.string.must_not_be_empty
    }
}
