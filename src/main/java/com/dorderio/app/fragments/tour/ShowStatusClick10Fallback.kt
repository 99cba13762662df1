/*
 * Fallback whose invoke does nothing, whatever activity it is given.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

class ShowStatusClick10Fallback(
    private val activity: ToolbarActivity
) : (ToolbarActivity) -> Unit {
    override fun invoke(it: ToolbarActivity) = Unit
}
