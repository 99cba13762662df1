package com.dorderio.core.base

import android.content.Intent
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.google.android.material.navigation.NavigationView

/** An item of the navigation drawer: its menu item, the screen it shows, and its state. */
interface DrawerItemSpec {
    /** The position of this item in Config.viewListeners. */
    val id: Int

    @get:IdRes
    val menuItemId: Int

    val screen: PagerScreen

    /** A title with one "%s" for the app's name, or 0 to keep the menu's own title. */
    @get:StringRes
    val titleRes: Int

    val isLocked: Boolean

    fun isVisible(): Boolean

    fun findMenuItem(navigationView: NavigationView): MenuItem? = navigationView.menu.findItem(menuItemId)

    /** An intent that asks a drawer activity to show this item. */
    fun createIntent(): Intent = Intent().putExtra(EXTRA_DRAWER_ITEM, id)

    companion object {
        const val EXTRA_DRAWER_ITEM = "extra_drawer_item"

        /** The item an intent made by [createIntent] asks for, null if it asks for none. */
        fun fromIntent(intent: Intent?): DrawerItemSpec? =
            intent?.getIntExtra(EXTRA_DRAWER_ITEM, -1)?.let { Config.viewListeners.getOrNull(it) }
    }
}
