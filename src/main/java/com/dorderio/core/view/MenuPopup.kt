package com.dorderio.core.view

import android.content.Context
import android.view.Gravity
import android.view.View

/** A popup menu anchored to a view, with the item titles of [ActionPopupMenu]. */
class MenuPopup(
    context: Context,
    anchor: View,
    gravity: Int = Gravity.NO_GRAVITY
) : ActionPopupMenu(context, anchor, gravity)
