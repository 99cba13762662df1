package com.dorderio.core.view

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu

/**
 * A popup menu of actions on an item, anchored to [anchor]. Titles given as pairs of menu item id
 * to string resource replace the titles of those items when a menu resource is [inflate]d, and
 * when [defaultVisibleItems] is set only the items it lists stay visible after inflating.
 */
open class ActionPopupMenu(
    context: Context,
    anchor: View,
    gravity: Int = Gravity.NO_GRAVITY
) : PopupMenu(context, anchor, gravity) {

    private val titles = LinkedHashMap<Int, Int>()

    /** The ids of the items that are shown after inflating; null shows every item. */
    var defaultVisibleItems: IntArray? = null

    /** Same as [defaultVisibleItems]. */
    var visibleItemIds: IntArray?
        get() = defaultVisibleItems
        set(value) {
            defaultVisibleItems = value
        }

    /** Sets the titles of the items: pairs of menu item id to string resource. */
    fun setTitles(vararg items: Pair<Int, Int>) {
        for ((id, title) in items) {
            titles[id] = title
            // Items already in the menu take the title at once; the rest when inflated.
            menu.findItem(id)?.setTitle(title)
        }
    }

    fun addItems(vararg items: Pair<Int, Int>) = setTitles(*items)

    fun setItems(vararg items: Pair<Int, Int>) = setTitles(*items)

    fun setItemTitles(vararg items: Pair<Int, Int>) = setTitles(*items)

    fun mapTitles(vararg items: Pair<Int, Int>) = setTitles(*items)

    fun defaultRemoveItems(vararg items: Pair<Int, Int>) = setTitles(*items)

    override fun inflate(@MenuRes menuRes: Int) {
        super.inflate(menuRes)

        for ((id, title) in titles)
            menu.findItem(id)?.setTitle(title)

        defaultVisibleItems?.let { visible ->
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.isVisible = item.itemId in visible
            }
        }
    }
}
