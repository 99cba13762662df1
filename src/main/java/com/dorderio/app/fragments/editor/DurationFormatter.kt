/*
 * Turns text into its parsed integer re-rendered by formatInt, or null whenever parseInt yields
 * null.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.formatInt
import com.dorderio.core.util.parseInt

data object DurationFormatter : (String) -> String? {
    override fun invoke(text: String) =
        text.parseInt()?.formatInt()
}
