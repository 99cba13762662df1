package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

/** Sets the toolbar's title: the string [titleRes], or [title] when [titleRes] is 0. GUESS. */
fun ToolbarActivity.setToolbarTitle(titleRes: Int, title: String) {
    setTitle(if (titleRes != 0) getString(titleRes) else title)
}
