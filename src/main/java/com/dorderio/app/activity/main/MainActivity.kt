package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.dorderio.app.BottomTab
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.handleAutomationAndBackgroundRemovalEvents
import com.dorderio.app.utilities.handleFileEvent
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.requestReview
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showRequestFeatureDialog
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.core.base.Config
import com.dorderio.core.base.DrawerItemSpec
import com.dorderio.core.base.surfaceColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.setDialogTitle
import com.dorderio.core.util.setMimeType
import com.dorderio.core.util.setRequesterId
import com.dorderio.presentations.R
import com.dorderio.core.R.menu as MenuRes
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.intentFor
import javax.inject.Inject

/**
 * The main screen: the bottom tabs and the drawer items, each showing its screen in the container.
 * The launch extras (format to open, template collection, folder, first page ...) go to the
 * arguments of the screen they open, which reads them from there.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), Search {

    @Inject
    lateinit var repository: Repository

    /**
     * Set while the workspace setup started for a user who lost access to the workspace is open,
     * so that it is started once.
     */
    var awaitingWorkspaceSetup = false

    private var bottomNavigation: AHBottomNavigation? = null

    /** The tabs shown in the bottom navigation, in the order of their buttons. */
    private val tabs = ArrayList<BottomTab>()

    /**
     * The default tab when it has no drawer item (HOME): the first screen the drawer shows for its
     * default item is replaced by this tab's screen.
     */
    private var firstTab: BottomTab? = null

    override val layoutRes: Int
        get() = R.layout.activity_main

    // The toolbar search of the screen showing (its Searchable), as SearchContainerActivity has it.
    override val menuRes get() = MenuRes.search

    override var query: String = ""
    override var searchView: SearchView? = null
    override var searchItem: MenuItem? = null
    override var placeholderItem: MenuItem? = null

    override fun setSearchAction(item: MenuItem?) { searchItem = item }
    override fun setPlaceholder(item: MenuItem?) { placeholderItem = item }

    override fun onCreateOptionsMenu(menu: Menu) = super.onCreateOptionsMenu(menu).also { setupSearchMenu(it, menu) }

    override fun onQueryTextSubmit(s: String?) = submitSearchQuery(s, true)

    override fun onSuggestionSelect(position: Int) = true
    override fun onSuggestionClick(position: Int): Boolean {
        onSuggestionClicked(position)
        return true
    }

    /**
     * The drawer item of the default tab; a default tab with no drawer item falls back to the first
     * displayed tab that has one. A file to add to a video project (RedirectTarget.ADD_TO_VIDEO) opens
     * the videos, where the project is picked.
     */
    override val defaultItem: DrawerItem
        get() = if (intent?.hasExtra("argAddUriToVideoProject") == true) DrawerItem.VIDEOS else DrawerItem.defaultItem()

    /** The add button, shown by the screens that have one (cmdShowFab); a tap is theirs to handle (cmdFabPressed). */
    override fun showFab() {
        findViewById<View>(R.id.fab).visibility = View.VISIBLE
    }

    override fun initDrawerContent() {
        findViewById<View>(R.id.fab).setOnClickListener { Event("cmdFabPressed").postDelayed(0L) }
        tabs.clear()
        tabs.addAll(BottomTab.values().filter { it.isDisplayed() })

        bottomNavigation = findViewById<AHBottomNavigation?>(R.id.bottomNavigation)?.apply {
            removeAllItems()
            // The bar's own default is white, in the dark theme too
            setDefaultBackgroundColor(surfaceColor)

            for (tab in tabs)
                addItem(AHBottomNavigationItem(getString(titleOf(tab)), tab.iconId, tab.colorId))

            setOnTabSelectedListener { position, wasSelected ->
                val tab = tabs.getOrNull(position) ?: return@setOnTabSelectedListener false

                // A reselected tab goes back to its top screen, as a second tap on the drawer item
                // does.
                if (wasSelected && supportFragmentManager.backStackEntryCount == 0)
                    return@setOnTabSelectedListener true

                showTab(tab)
                true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before the drawer shows its first item, which removes the requested item's extra. A
        // saved state without a drawer item was saved while the default tab's own screen showed.
        if (if (savedInstanceState == null) DrawerItemSpec.fromIntent(intent) == null else !savedInstanceState.containsKey("drawer_item"))
            firstTab = BottomTab.pickDefaultTab().takeIf { drawerItemOf(it) == null }

        // The first screen shown by super.onCreate takes the launch extras as its arguments (and
        // off the intent), so the action extras are read from a copy taken before.
        val launchIntent = Intent(intent)

        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            // Signing in lands here with a request to start the session.
            if (intent.getBooleanExtra("argStartSession", false)) {
                intent.removeExtra("argStartSession")
                intent.removeExtra("argAutoEnter")
                Config.activityListener?.onSessionStart(this)
            }

            handleLaunchExtras(launchIntent)
        }
    }

    /** Keeps the bottom navigation above the system's bottom bar. */
    override fun onInsetsChanged(top: Int, bottom: Int) {
        bottomNavigation?.let {
            it.insetBottom = bottom
            it.applyInsetBottom()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // The new extras replace the old ones, so the screen the request opens reads them.
        if (intent != null)
            setIntent(intent)

        super.onNewIntent(intent)

        if (intent != null)
            handleLaunchExtras(intent)
    }

    override fun onResume() {
        super.onResume()

        // A workspace that can no longer be used is explained once the main screen is back.
        activeCompany?.takeIf { it.paymentExpired || it.deleted }?.let { company ->
            lifecycleScope.launch { checkWorkspaceStatus(company) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The workspace setup has returned, so a later loss of access may start it again.
        if (requestCode == 7003)
            awaitingWorkspaceSetup = false
    }

    /**
     * Extras that ask for an action rather than a screen: an incentive to run and the background
     * removal flow.
     */
    private fun handleLaunchExtras(intent: Intent) {
        intent.getStringExtra("argIncentive")?.let { id ->
            intent.removeExtra("argIncentive")

            Incentive.values().firstOrNull { it.name.equals(id, ignoreCase = true) }?.execute(this)
        }

        if (intent.getStringExtra("argMediaPickingFlow") == "REMOVE_BACKGROUND") {
            intent.removeExtra("argMediaPickingFlow")

            // The picked image comes back as a media event for the background removal flow.
            AnkoInternals.internalStartActivity(this, PhotoPickerActivity::class.java,
                "argMediaPickingFlow" to "REMOVE_BACKGROUND", "argShowHint" to true)
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val item = DrawerItem.values().firstOrNull { it.menuItemId == menuItem.itemId }

        if (item != null && performDrawerAction(item))
            return false

        return super.onNavigationItemSelected(menuItem)
    }

    override fun requestItem(requestedItem: DrawerItemSpec) {
        if (requestedItem is DrawerItem && performDrawerAction(requestedItem))
            return

        super.requestItem(requestedItem)
    }

    /**
     * Runs the drawer items that open another screen or app instead of a screen of this activity;
     * returns false for the items shown here.
     */
    private fun performDrawerAction(item: DrawerItem): Boolean {
        when (item) {
            DrawerItem.SETTINGS -> startActivity(intentFor<SettingsActivity>())
            DrawerItem.REPORT_ISSUE -> showFeedbackFormAppendingData(Support.LIVE_BUG)
            DrawerItem.REQUEST_FEATURE -> showRequestFeatureDialog()
            DrawerItem.RATE -> requestReview()
            DrawerItem.TERMS -> startActivity(intentFor<WebContainerActivity>("text" to AppInfo.termsOfServiceUrl()))
            DrawerItem.PRIVACY -> startActivity(intentFor<WebContainerActivity>("text" to AppInfo.privacyPolicyUrl()))
            DrawerItem.IMPORT_PDF -> {
                // Importing starts from the projects screen, in its create flow.
                intent.putExtra("argCreateFlow", true)
                showDrawerItem(drawerItemOf(BottomTab.PDFS) ?: defaultItem, getCenterPoint())
                showPdfImportOptions()
            }
            else -> return false
        }

        closeDrawerIfOpen()
        return true
    }

    override fun isItemLocked(item: DrawerItemSpec, launchedFrom: android.graphics.Point?): Boolean = item.isLocked

    override fun onFragmentSelected(fragment: ScreenFragment) {
        // The first screen of a default tab that has no drawer item is that tab's own screen.
        val firstScreen = firstTab?.let { tab -> Screen.values().firstOrNull { it.name == tab.name } }
        firstTab = null

        if (firstScreen != null) {
            currentItem = null
            currentFragment = firstScreen.create()
            onFragmentSelected(currentFragment!!)
            return
        }

        // The launch extras become the arguments of the screen, which removes each one it has
        // acted on.
        intent.extras?.let { extras ->
            extras.remove("extra_drawer_item")

            val args = fragment.arguments ?: Bundle()
            args.putAll(extras)
            fragment.arguments = args

            for (key in extras.keySet())
                intent.removeExtra(key)
        }

        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // The new screen shows the add button again if it has one.
        findViewById<View>(R.id.fab).visibility = View.GONE
        showScreen(null, false, fragment, false, R.id.container, true)

        selectTabOf(fragment.screen)
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdCloseMainActivity" -> finish()
            "cmdShowBottomNavigation" -> bottomNavigation?.restoreBottomNavigation(true)
            "cmdShowFab" -> showFab()
            "cmdHideFab" -> findViewById<View>(R.id.fab).visibility = View.GONE
            "cmdShowConvertScreen" -> showTab(BottomTab.CONVERT)
            "cmdShowPdfImportOptions" -> showPdfImportOptions()
            // The PDF picked for import (see showPdfImportOptions) is imported as a design.
            "cmdFileSelected" -> if (event.value == hashCode())
                (event.secondaryPayload as? Uri)?.let { importPdf(null, it, null, null, null) }
            else -> {
                // A file's download, upload or export news (a finished download: its snackbar with Open), as the editor shows it.
                handleFileEvent(event)
                handleAutomationAndBackgroundRemovalEvents(event)
            }
        }
    }

    /** The choice of a PDF to import and edit as a design: the file picker for PDFs, answering here. */
    private fun showPdfImportOptions() {
        val dialog = DialogScreen.FILE_PICKER.create()
        dialog.setMimeType("application/pdf")
        dialog.setDialogTitle(getString(R.string.import_pdf))
        dialog.setRequesterId(hashCode())
        showDialogFragment(dialog, false)
    }

    /**
     * Shows the screen of a tab: through its drawer item when it has one, otherwise its screen of
     * the same name.
     */
    fun showTab(tab: BottomTab) {
        val item = drawerItemOf(tab)

        if (item != null) {
            showDrawerItem(item, getCenterPoint())
        } else {
            val screen = Screen.values().firstOrNull { it.name == tab.name } ?: return
            currentItem = null
            currentFragment = screen.create()
            onFragmentSelected(currentFragment!!)
        }
    }

    /** Marks the tab of the shown screen, without running the tab listener again. */
    private fun selectTabOf(screen: Screen?) {
        val navigation = bottomNavigation ?: return
        val item = currentItem as? DrawerItem

        val index = tabs.indexOfFirst { tab ->
            if (item != null) drawerItemOf(tab) == item else tab.name == screen?.name
        }

        if (index >= 0 && navigation.currentItem != index)
            navigation.setCurrentItem(index, false)
    }

    private fun drawerItemOf(tab: BottomTab): DrawerItem? = DrawerItem.ofTab(tab)

    private fun titleOf(tab: BottomTab): Int =
        drawerItemOf(tab)?.titleId ?: R.string.home
}
