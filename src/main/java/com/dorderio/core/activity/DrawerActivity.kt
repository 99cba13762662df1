/*
 * Runs an activity whose main screens are chosen from a navigation drawer, keeping the drawer's
 * checked menu item, the current drawer item and the shown fragment in step. Items from
 * Config.drawerItems are indexed by menu id in setupDrawer, which onCreate calls before
 * initDrawerContent and before restoring or choosing the first item. Requests from drawer taps,
 * intents, events and the back key all end in showDrawerItem or selectMenuItem, and selectMenuItem
 * hands the new fragment to the subclass through onFragmentSelected. Back-stack changes and menu
 * creation call updateMenuState and updateDrawerIndicator so the title, branding and toolbar icon
 * follow the visible screen.
 */
package com.dorderio.core.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.util.forEach
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.core.R
import com.dorderio.core.base.Cleanable
import com.dorderio.core.base.Config
import com.dorderio.core.base.DrawerItemSpec
import com.dorderio.core.base.fragmentAnimationsEnabled
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getForegroundColor
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.popAll
import com.dorderio.core.base.setBooleanPref
import com.dorderio.core.base.ui
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.caught
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.log
import com.dorderio.core.util.reportException
import com.dorderio.core.util.stackTraceString
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.CancellationException
import com.dorderio.core.util.childAt

abstract class DrawerActivity : ToolbarActivity(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var navigationDrawer: NavigationView
    lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    protected var currentFragment: ScreenFragment? = null
    /**
     * Holds a selection that arrived while not resumed; onStart retries it.
     */
    private var pendingMenuItem: MenuItem? = null
    private var checkedMenuItem: MenuItem? = null
    var currentItem: DrawerItemSpec? = null
    /**
     * Loaded from preferences in onCreate and set to true, and persisted, the first time the
     * drawer opens after being auto-opened on focus.
     */
    var learnedDrawer = false

    var openDrawerOnFocus: Boolean = false

    /**
     * Keyed by int ids; every callback's clean() runs at the end of each updateMenuState.
     */
    private val itemCallbacks = SparseArray<Cleanable>()
    /**
     * Maps a menu item id to its drawer item, so a tapped MenuItem can be turned back into its
     * DrawerItemSpec.
     */
    private val itemsById = SparseArray<DrawerItemSpec>()
    private var menuNeedsSetup: Boolean = true

    open val isToolbarBackEnabled
        get() = false

    open val shouldOpenDrawerOnFirstRun: Boolean
        get() = true

    open val shouldShowNavigationIcon: Boolean
        get() = true

    open val drawerOpenDescriptionRes: Int
        get() = android.R.string.yes

    open val drawerCloseDescriptionRes: Int
        get() = android.R.string.no

    abstract val defaultItem: DrawerItem

    /**
     * The drawer's own fragment counts as the current screen only while the back stack is empty;
     * once anything is pushed, the parent's answer is used.
     */
    final override val currentScreen: ScreenFragment?
        get() = if (currentFragment != null && supportFragmentManager.backStackEntryCount == 0)
            currentFragment
        else
            super.currentScreen

    val drawerHeaderView: View
        get() = navigationDrawer.getHeaderView(0)

    open fun afterDrawerClosed(drawerView: View) {}

    open fun afterDrawerOpened(drawerView: View) {}

    /**
     * Picks branding visibility from the back stack and current screen: with entries pushed,
     * branding shows only for a convert-files screen when the navigation icon is shown; with an
     * empty stack, the same holds for currentFragment, and otherwise the checked item's non-empty
     * title becomes the activity title and branding is hidden.
     */
    open fun updateMenuState(animate: Boolean) {
        brandingVisibility = if (supportFragmentManager.backStackEntryCount > 0) {
            if (brandingView != null && currentScreen?.isConvertFilesScreen == true && shouldShowNavigationIcon)
                View.VISIBLE
            else
                View.GONE
        } else {
            val f = currentFragment
            if (brandingView != null && f?.isConvertFilesScreen == true) {
                if (shouldShowNavigationIcon)
                    View.VISIBLE
                else
                    View.GONE
            } else {
                checkedMenuItem?.let { selectedItem ->
                    if ((selectedItem.title?.length ?: 0) > 0)
                        title = selectedItem.title
                }

                View.GONE
            }
        }
        updateUiState()

        itemCallbacks.forEach { _, callback ->
            checkNotNull(currentItem)
            callback.clean()
        }
    }

    /**
     * Returns true once the item is accepted, false if the menu item is null, unknown, locked or
     * deferred because the activity is not resumed.
     */
    fun selectMenuItem(menuItem: MenuItem?, launchedFrom: Point?, ignoreLock: Boolean): Boolean {
        if (menuItem == null)
            return false

        if (!isResumed) {
            pendingMenuItem = menuItem
            return false
        }

        pendingMenuItem = null

        val item = itemsById.get(menuItem.itemId) ?: return false
        // The drawer is closed even when the item then turns out to be locked.
        closeDrawerIfOpen()

        if (!ignoreLock) {
            try {
                if (isItemLocked(item, launchedFrom))
                    return false
            } catch (e: Throwable) {
                // Coroutine cancellation propagates; any other failure of the lock check is
                // reported and the item is treated as unlocked.
                if (e is CancellationException) throw e
                caught(5, e)
            }
        }

        val newFragment = item.screen.create()

        if (isResumed) {
            // Reselecting the current item with an empty back stack does nothing, so its fragment
            // is not recreated; with screens pushed on top, it is rebuilt.
            if (currentItem == null || supportFragmentManager.backStackEntryCount > 0 || item != currentItem) {
                toolbar?.collapseActionView()

                currentItem = item
                currentFragment = newFragment

                // Only one menu item stays checked: the old one is unchecked before the new one is
                // checked, and nothing changes when they are the same item.
                checkedMenuItem.let {
                    if (menuItem != it) {
                        checkedMenuItem = menuItem
                        it?.isChecked = false
                        menuItem.isChecked = true
                    }
                }

                updateMenuState(false)

                currentFragment!!.let { onFragmentSelected(it) }
            }
        }

        return true
    }

    abstract fun onFragmentSelected(fragment: ScreenFragment)

    open fun onInsetsChanged(top: Int, bottom: Int) {}

    fun closeDrawerIfOpen(): Boolean {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            return true
        }

        return false
    }

    /**
     * For the item already shown, this only unwinds the back stack (when unlocked and something is
     * pushed) and returns false; any other item goes through selectMenuItem via its menu entry.
     */
    fun showDrawerItem(item: DrawerItemSpec, launchedFrom: Point?): Boolean {
        if (currentFragment != null && currentItem == item) {
            if (!isItemLocked(item, launchedFrom) && supportFragmentManager.backStackEntryCount > 0) {
                closeDrawerIfOpen()
                checkNotNull(currentFragment)

                // One pushed screen is popped normally; with more, all are popped with fragment
                // animations switched off so intermediate screens don't animate, then animations
                // are switched back on.
                if (supportFragmentManager.backStackEntryCount == 1)
                    popScreen()
                else {
                    fragmentAnimationsEnabled = false
                    popAll(supportFragmentManager, null)
                    fragmentAnimationsEnabled = true
                }
            }

            return false
        }

        return selectMenuItem(navigationDrawer.menu.findItem(item.menuItemId), launchedFrom, false)
    }

    /**
     * Back first closes an open drawer, then lets the parent handle it; failing both, an unlocked
     * non-default item at the top level switches to the default item and consumes the press.
     */
    final override fun handleBackOnScreen(): Boolean {
        if (!closeDrawerIfOpen() && !super.handleBackOnScreen()) {
            if (supportFragmentManager.backStackEntryCount <= 0 && currentItem != defaultItem && currentItem?.isLocked == false) {
                showDrawerItem(defaultItem, getCenterPoint())
                return true
            }

            return false
        }

        return true
    }

    open fun requestItem(requestedItem: DrawerItemSpec) {
        showDrawerItem(requestedItem, null as Point?)
    }

    abstract fun isItemLocked(item: DrawerItemSpec, launchedFrom: Point?): Boolean

    fun setupDrawer() {
        // Must run before any selection, since selectMenuItem looks items up here.
        for (p in Config.drawerItems)
            itemsById.put(p.menuItemId, p)
        navigationDrawer = findViewById(R.id.navigationView)!!
        drawerLayout = findViewById(R.id.drawerLayout)!!
        if (!isDrawerEnabled())
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        navigationDrawer.setNavigationItemSelectedListener(this)

        val appName = getStringResource(R.string.app_name_full)

        // Visible items get their title formatted with the full app name, from titleId when set,
        // else from a '%' placeholder already in the menu title; hidden items are turned off in
        // the menu. A failure for one item is reported and the loop continues.
        for (p in Config.drawerItems) {
            try {
                p.findMenuItem(navigationDrawer)?.let { menuItem ->
                    if (p.isVisible()) {
                        if (p.titleId != 0)
                            menuItem.title = getFormattedString(p.titleId, appName)
                        else if (menuItem.title.toString().indexOf('%') > -1)
                            menuItem.title = String.format(menuItem.title.toString(), appName)
                    } else {
                        menuItem.isVisible = false
                    }
                }
            } catch (e: Exception) {
                reportException(Exception("Could not find drawer menu item ${p.menuItemId}", e))
            }
        }

        drawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            drawerOpenDescriptionRes,
            drawerCloseDescriptionRes
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                // On close, the screen name reported falls back to "DrawerActivity" when there is
                // no current screen.
                Config.activityListener?.onScreenChanged(this@DrawerActivity, currentScreen?.screenName ?: "DrawerActivity")

                afterDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // Only the auto-open done on first focus counts toward learning the drawer, and
                // the flag is cleared so it opens just once.
                if (openDrawerOnFocus && drawerView is NavigationView) {
                    openDrawerOnFocus = false

                    if (!learnedDrawer) {
                        learnedDrawer = true

                        setBooleanPref(getPrefs(null), getStringResource(R.string.key_learned_drawer), true)
                    }
                }

                if (this@DrawerActivity !is MainActivity)
                    setAppBarExpanded(null, true)

                Config.activityListener?.onScreenChanged(this@DrawerActivity, drawerView::class.java.simpleName)

                afterDrawerOpened(drawerView)
            }
        }

        // With toolbar back enabled and screens pushed, the navigation icon acts as back when back
        // is allowed; otherwise it only closes the drawer.
        drawerToggle.setToolbarNavigationClickListener {
            if (isToolbarBackEnabled && supportFragmentManager.backStackEntryCount > 0 && isBackAllowed())
                onBackPressed()
            else
                closeDrawerIfOpen()
        }
        drawerLayout.addDrawerListener(drawerToggle)

        // The bottom padding item starts hidden; the insets listener shows it when there is a
        // bottom system inset. NoSuchFieldError is only logged, and every other error is rethrown.
        try {
            navigationDrawer.menu.findItem(R.id.padding)?.isVisible = false
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            when (t) {
                is NoSuchFieldError -> log(3, stackTraceString(t))
                else -> throw t
            }
        }

        // Read once here, so each inset pass starts from the same base padding instead of adding
        // the top inset again on every call.
        val topPadding = (drawerHeaderView.findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup)?.getChildAt(0)?.paddingTop

        // Passes the top inset as a flag for whether the children get it, toggles the padding
        // item, adjusts the header, then forwards top and bottom insets to onInsetsChanged and
        // returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, insets ->
            (v as DrawerLayout).setChildInsets(insets.toWindowInsets(), insets.systemWindowInsetTop > 0)

            try {
                navigationDrawer.menu.findItem(R.id.padding)?.isVisible = insets.systemWindowInsetBottom > 0
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                when (t) {
                    is NoSuchFieldError -> log(3, stackTraceString(t))
                    else -> throw t
                }
            }

            if (topPadding != null)
                (drawerHeaderView.findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup)?.getChildAt(0)?.let {
                    topPadding + insets.systemWindowInsetTop childAt it
                }

            insets.systemWindowInsetLeft
            onInsetsChanged(insets.systemWindowInsetTop, insets.systemWindowInsetBottom)
            insets.systemWindowInsetRight
            insets
        }
    }

    abstract fun initDrawerContent()

    /**
     * Example: with toolbar back disabled and an empty back stack the hamburger shows; after one
     * push it is hidden. With toolbar back enabled the indicator is always off and the up arrow
     * shows whenever screens are pushed.
     */
    fun updateDrawerIndicator() {
        val closeDrawerOnBackPress = isToolbarBackEnabled
        val isTopScreen = supportFragmentManager.backStackEntryCount == 0

        drawerToggle.isDrawerIndicatorEnabled = !closeDrawerOnBackPress && isTopScreen
        if (closeDrawerOnBackPress)
            supportActionBar?.setDisplayHomeAsUpEnabled(!isTopScreen)
    }

    /**
     * Runs after every push or pop so the app bar, toolbar icon and menu state match the new top
     * screen.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()
        if (this !is MainActivity)
            setAppBarExpanded(null, true)
        updateDrawerIndicator()
        updateMenuState(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before setupDrawer so the drawer callbacks see the stored value.
        learnedDrawer = getPrefs(null).getBoolean(getStringResource(R.string.key_learned_drawer), false)
        setupDrawer()
        initDrawerContent()

        if (savedInstanceState == null) {
            val intent = intent
            val args = DrawerItemSpec.fromIntent(intent)
            // The extra is removed so a later read of this intent doesn't find the request again.
            intent.removeExtra("extra_drawer_item")

            if (args != null)
                requestItem(args)
            else
                showDrawerItem(defaultItem, null as Point?)
        } else {
            // On restore, the saved id indexes Config.drawerItems, so it must match the position
            // written by onSaveInstanceState through the item's id.
            val selectedId = savedInstanceState.getInt("drawer_item")
            val b = Config.drawerItems[selectedId]
            val screen = b.screen
            // Reuses the fragment restored by the fragment manager for this item's screen; if none
            // survived, the item is shown afresh.
            val f = supportFragmentManager.getLastScreen { it.screen == screen }

            currentFragment = f

            if (f != null) {
                currentItem = b

                val nextMenuItem = navigationDrawer.menu.findItem(b.menuItemId)
                val previousMenuItem = checkedMenuItem

                if (nextMenuItem != previousMenuItem) {
                    checkedMenuItem = nextMenuItem
                    previousMenuItem?.isChecked = false
                    nextMenuItem.isChecked = true
                }

                updateMenuState(true)
            } else
                showDrawerItem(b, null)
        }

        updateDrawerIndicator()

        // Tint the drawer arrow only when the foreground color differs from the theme's on-primary color
        val foregroundColor = getForegroundColor(this)
        (if (foregroundColor != getThemeColor(R.attr.colorOnPrimary, getColorRes(R.color.primaryForeground, this))) foregroundColor else null)?.let {
            drawerToggle.drawerArrowDrawable.color = it
        }

        // On first run the drawer is opened when the window first gains focus, unless the subclass
        // opts out.
        if (!learnedDrawer)
            openDrawerOnFocus = shouldOpenDrawerOnFirstRun
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val b = super.onCreateOptionsMenu(menu)

        // Done once, and only after an item is chosen, since the menu state depends on
        // currentItem.
        if (currentItem != null && menuNeedsSetup) {
            menuNeedsSetup = false
            updateMenuState(true)
        }

        return b
    }

    fun onEventMainThread(item: DrawerItemSpec) {
        showDrawerItem(item, getCenterPoint())
    }

    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key toggles the drawer and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!closeDrawerIfOpen())
                open()

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem)
            = selectMenuItem(menuItem, getCenterPoint(), false)

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent without a drawer item extra changes nothing.
        if (intent == null)
            return

        val args = DrawerItemSpec.fromIntent(intent)
        intent.removeExtra("extra_drawer_item")

        if (args != null)
            ui(0L) { requestItem(args) }
    }

    /**
     * The toggle gets the home button first, so it opens or closes the drawer before the parent
     * sees the item.
     */
    override fun onOptionsItemSelected(item: MenuItem)
            = drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    final override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle's indicator with the drawer's restored open or closed state.
        drawerToggle.syncState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        currentItem?.let {
            // Nothing is written when no item is selected.
            outState.putInt("drawer_item", it.index)
        }
    }

    override fun onStart() {
        super.onStart()

        pendingMenuItem?.let {
            selectMenuItem(it, getCenterPoint(), false)
        }
    }

    /**
     * Only opens the drawer while the first-run flag is set; onDrawerOpened clears it.
     */
    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && openDrawerOnFocus)
            open()
    }

    companion object {
        const val defaultId = 0

        /**
         * Opens the start drawer unless it is already open, so repeated calls don't restart the
         * animation.
         */
        fun DrawerActivity.open() {
            drawerLayout.run {
                if (!isDrawerOpen(Gravity.START))
                    openDrawer(Gravity.START)
            }
        }

        /**
         * Shows the item with no origin point, so showDrawerItem passes null to the lock check.
         */
        infix fun DrawerActivity.showItem(item: DrawerItemSpec)
            = showDrawerItem(item, null)
    }
}
