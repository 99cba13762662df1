package com.dorderio.core.base

import android.content.Intent
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.google.android.material.navigation.NavigationView

/** An item of the navigation drawer: its menu item, the screen it shows, and its state. */
interface DrawerItemSpec {
    /** The position of this item in Config.drawerItems (what [createIntent] carries). */
    val index: Int

    /** The item's constant name; the menu item id is looked up by it. */
    fun getName(): String

    /** A key naming this item in logs and tracking. */
    val key: String

    @get:IdRes
    val menuItemId: Int

    val screen: PagerScreen

    /** The item's title; a "%s" in it is filled with the app's name, 0 keeps the menu's own title. */
    @get:StringRes
    val titleId: Int

    /** Whether the item is a top-level screen of the drawer. */
    val isRoot: Boolean

    val isEnabled: Boolean

    /** A locked item opens nothing when picked: one that is not enabled. */
    val isLocked: Boolean
        get() = !isEnabled

    /** Whether the drawer shows the item; all are shown unless an item hides itself. */
    fun isVisible(): Boolean = true

    fun findMenuItem(navigationView: NavigationView): MenuItem? = navigationView.menu.findItem(menuItemId)

    /** An intent that asks a drawer activity to show this item. */
    fun createIntent(): Intent = Intent().putExtra(EXTRA_DRAWER_ITEM, index)

    companion object {
        const val EXTRA_DRAWER_ITEM = "extra_drawer_item"

        /** The item an intent made by [createIntent] asks for, null if it asks for none. */
        fun fromIntent(intent: Intent?): DrawerItemSpec? =
            intent?.getIntExtra(EXTRA_DRAWER_ITEM, -1)?.let { Config.drawerItems.getOrNull(it) }
    }
}
