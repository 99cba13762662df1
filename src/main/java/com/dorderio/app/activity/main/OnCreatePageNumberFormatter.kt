/*
 * Turns typed page-number text into a formatted number, or null.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.formatInt
import com.dorderio.core.util.parseIntInRange
import kotlin.jvm.internal.Lambda

internal class OnCreatePageNumberFormatter(val activity: DesignEditorActivity) : Lambda<String?>(1), Function1<String, String?> {

    override fun invoke(text: String): String? {
        // Falls back to one page when the print order, project or page list is null; a loaded but
        // empty list gives 0, which returns null.
        val pageCount = activity.printOrder?.project?.pages?.size ?: 1

        return if (pageCount > 0) {
            // Input is always trimmed; parsing is limited to 0 through the page
            // count.
            val p = text.trim().parseIntInRange(0, pageCount, false)

            p?.formatInt()
        } else {
            null
        }
    }
}
