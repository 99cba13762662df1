/*
 * Callback whose invoke does nothing with the activity it gets.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

object ShowStatusClick10Callback : (ToolbarActivity) -> Unit {
    override fun invoke(it: ToolbarActivity) = Unit
}
