/*
 * Hosts a ViewPager with an optional TabLayout on top of ToolbarActivity and implements Pager for
 * it. onCreateFromBundle hands the saved state and the intent's "first_page" extra to setupPager
 * through initPages, and onResume then calls loadPagerWhenReady. Page fragments are kept by page
 * index and consulted for back presses, scroll state and app bar offsets. Views are looked up by
 * id through a small cache, and several Pager hooks are empty or return fixed values here.
 */
package com.dorderio.core.activity

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.core.util.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.base.Pager
import com.dorderio.core.base.PagerScreen
import androidx.annotation.StringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenPagerAdapter
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout

abstract class PagerActivity : ToolbarActivity(), Pager {

    final override val pages = ArrayList<PagerScreen>()
    final override val pending = ArrayList<PagerScreen?>()
    final override val tabTitles = ArrayList<Any>()
    final override val tabIcons = ArrayList<Int>()
    final override val tabCustomLayouts = ArrayList<Int>()
    final override val tabDescriptions = ArrayList<String?>()

    /**
     * Keyed by page index; back handling and updateUiState read the entry at selectedPage, which
     * may be absent, while app bar offsets go to every entry.
     */
    final override val fragments = SparseArray<ScreenFragment>()

    override var selectedTab: Int = 0
    final override var selectedPage = 0
    /**
     * Only startLoadingPages, which sets true, and setBusy can change this from outside;
     * isReloadingPages reports it.
     */
    final override var loadingPages = false
        private set
    final override var canScrollTabs = false

    final override val toolbarActivity: ToolbarActivity get() = this

    final override val tabLayout: TabLayout? get() = findViewCached(Id.tl) as TabLayout?
    final override val secondTabLayout: TabLayout? get() = null

    /**
     * Throws until the view pager has an adapter, so read it only after the adapter is set.
     */
    final override val adapter2: PagerAdapter get() = viewPager.adapter!!
    final override val viewPager: ViewPager // Never null for subclasses of PagerActivity
        get() = findViewCached(Id.vp) as ViewPager
    final override val fragment: Fragment? get() = null

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * getOrPut treats a stored null as missing, so an id that is not found is searched again on
     * the next call instead of being cached.
     */
    open fun findViewCached(@IdRes id: Int): View? =
        viewCache.getOrPut(id) { findViewById(id) }

    final override var restored: Boolean = false

    // Tabbed screens pick the fixed or scrollable tab layout
    override val layoutRes: Int
        get() = if (!isTabbed) Layout.activity_pager
        else if (hasFixedTabs()) Layout.activity_tab_pager_fixed
        else Layout.activity_tab_pager

    /**
     * The tab layout is flattened before the pages are set up.
     */
    @CallSuper
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        if (isTabbed)
            tabLayout?.elevation = 0f

        initPages(savedInstanceState)
    }

    open val isTabbed get() = false

    override val hideTabsOnScroll: Boolean get() = false

    override fun onResume() {
        super.onResume()

        loadPagerWhenReady()
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateTabLayout()
    }

    /**
     * Always false, so the tabs never take an elevation of their own.
     */
    final override fun setTabsElevation(elevate: Boolean) = false

    final override fun startLoadingPages() {
        loadingPages = true
    }

    override fun setBusy(busy: Boolean) {
        loadingPages = busy
    }

    override val isReloadingPages: Boolean get() = loadingPages

    override val initialPage: Int get() = 0

    override val isViewAttached: Boolean get() = viewPager.isAttachedToWindow

    override val isPagerVisible: Boolean get() = viewPager.isShown

    // The tabs keep no elevation of their own (see setTabsElevation); they are raised with the app
    // bar instead.
    override val isTabElevationEnabled: Boolean get() = false

    /**
     * Elevation is shown through the app bar's lift-on-scroll state.
     */
    override fun setTabElevated(elevated: Boolean) {
        setLiftOnScrollSelected(elevated)
    }

    /**
     * The toolbar's own handling runs first; the current fragment is asked only when that returns
     * false, and a missing fragment counts as not handled.
     */
    override fun handleBackPress(): Boolean =
        super.handleBackPress() || fragments[selectedPage]?.handleBackPress() == true

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        fragments.forEach { _, fragment ->
            fragment.onOffsetChanged(appBarLayout, verticalOffset)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under "selected_page" so the bundle given to setupPager after recreation can
        // carry the selected page.
        outState.putInt("selected_page", selectedPage)
    }

    override fun setFragmentAt(index: Int, pageFragment: ScreenFragment) {
    }

    final override fun updateUiState() {
        super.updateUiState()

        // The selected fragment re-reports its scroll state only when no currentScreen is shown.
        if (currentScreen == null)
            fragments[selectedPage]?.notifyScrollChanged()
    }

    final override fun loadPagerAdapter() {
        refreshPager()
    }

    final override fun getCount() = pages.size

    @CallSuper
    /** Adds a page whose tab shows the string [titleRes]; [themeKey] becomes the tab's description. */
    fun addPageWithTitleRes(page: PagerScreen, @StringRes titleRes: Int, themeKey: String? = null) {
        // Icon and custom layout are passed as 0.
        addPageRes(page, titleRes, 0, 0, themeKey)
    }

    /** Adds a page whose tab shows the string [titleRes]; [testKey] becomes the tab's description. */
    fun addPage(page: PagerScreen, @StringRes titleRes: Int, testKey: String? = null) {
        // Behaves like addPageWithTitleRes: same call, same zero icon and layout.
        addPageRes(page, titleRes, 0, 0, testKey)
    }

    /** The index of the first page of [page], or -1 when the pager has none. */
    fun indexOfPage(page: PagerScreen): Int = pages.indexOf(page)

    override fun reloadPages(force: Boolean, animate: Boolean) {
        super.reloadPages(force, animate)
    }

    /**
     * One page is kept alive on each side of the current one.
     */
    override fun getOffscreenPageLimit() = 1

    fun initPages(bundle: Bundle?) {
        // -1 is passed when the intent carries no "first_page" extra.
        setupPager(bundle, intent.getIntExtra("first_page", -1))
    }

    override fun insertPage(
        index: Int,
        page: PagerScreen,
        pageFragment: ScreenFragment
    ) {
    }

    /**
     * The adapter receives this activity as its Pager.
     */
    final override fun createAdapter() = ScreenPagerAdapter(this)

    final override fun inflateTabView(
        index: Int,
        tabView: View?,
        tabTitle: View?,
        action: (Pager.(View) -> Unit)?
    ) {
        super.inflateTabView(index, tabView, tabTitle, action)
    }

    /**
     * Scroll progress is ignored, and subclasses cannot change that.
     */
    final override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Scroll state changes are ignored unless a subclass overrides this.
     */
    override fun onPageScrollStateChanged(state: Int) {
    }
}
