/*
 * Fallback built with an optional URL; its invoke does nothing.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

class ShowStatusClick3Fallback(private val url: String?) : (ToolbarActivity) -> Unit {
    override fun invoke(it: ToolbarActivity) = Unit
}
