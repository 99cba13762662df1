package com.dorderio.core.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu

/**
 * A popup menu styled with the theme's popup theme ([androidx.appcompat.R.attr.popupTheme]) when
 * it has one, showing the icons of its items.
 */
class ThemedPopupMenu(
    context: Context,
    anchor: View,
    gravity: Int = Gravity.NO_GRAVITY
) : PopupMenu(themed(context), anchor, gravity) {

    init {
        setForceShowIcon(true)
    }

    private companion object {
        fun themed(context: Context): Context {
            val value = TypedValue()
            return if (context.theme.resolveAttribute(androidx.appcompat.R.attr.popupTheme, value, true) && value.resourceId != 0)
                ContextThemeWrapper(context, value.resourceId)
            else
                context
        }
    }
}
