package com.dorderio.core.base.recycler

import android.widget.TextView

/** A row with one text, [textView], that [clearContent] empties when the row is reset. */
interface ItemViewCallbacks {
    val textView: TextView

    fun clearContent()
}
