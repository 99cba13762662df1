package com.dorderio.core.view

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.PopupMenu

/** A popup menu anchored to [anchor] that shows the icons of its items next to their titles. */
class IconPopupMenu(
    context: Context,
    anchor: View,
    gravity: Int = Gravity.NO_GRAVITY
) : PopupMenu(context, anchor, gravity) {
    init {
        setForceShowIcon(true)
    }
}
