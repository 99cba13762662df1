/*
 * Hosts a set of pages in a ViewPager, with an optional TabLayout, by implementing Pager on top of
 * ScreenFragment. The page lists, tab data and page fragments live in this fragment's fields, and
 * Pager's default logic reads them. Calls to selectPage or removePage made before isReady are
 * stored and replayed in onResume once the ViewPager is laid out. Views are found through a cache
 * that onDestroyView empties, while scroll, back-press, visibility and app bar offset events are
 * passed on to page fragments.
 */
package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.util.isReady
import com.dorderio.core.util.runWhenLaidOut
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

abstract class PagerScreenFragment : ScreenFragment(), com.dorderio.core.base.Pager {
    /**
     * Picks one of three layouts from hasNoTabs and isScrollableTabs; with the default hasNoTabs
     * returning false, the result is fragment_pager.
     */
    override fun getLayoutRes() =
        if (hasNoTabs()) {
            if (isScrollableTabs())
                R.layout.fragment_tab_pager_fixed
            else
                R.layout.fragment_tab_pager
        }
        else
            R.layout.fragment_pager

    /**
     * Only non-null results are stored, so an id with no matching view is searched again on every
     * call.
     */
    private val viewCache = LinkedHashMap<Int, View?>()

    /**
     * Returns the cached view if there is one, otherwise searches the current view tree; gives
     * null while the fragment has no view.
     */
    open fun findViewCached(id: Int): View? = viewCache[id] ?: run {
        view?.findViewById<View?>(id)?.also {
            viewCache[id] = it
        }
    }

    override fun clearViewCache() { viewCache.clear() }

    /**
     * The !! throws if the ViewPager has no adapter yet, so this should only be read after the
     * pager is loaded.
     */
    override val adapter2: PagerAdapter get() = viewPager.adapter!!

    override fun addPageRes(page: PagerScreen, title: Int, iconRes: Int, tabLayoutRes: Int, tag: String?, position: Int) {
        super<com.dorderio.core.base.Pager>.addPageRes(page, title, iconRes, tabLayoutRes, tag, position)
    }

    /**
     * -1 means no selection is waiting; any other value is applied in onResume.
     */
    private var pendingSelection = -1
    /**
     * Before the fragment is ready, only the most recently requested position is kept.
     */
    override fun selectPage(position: Int) {
        if (isReady)
            super<com.dorderio.core.base.Pager>.selectPage(position)
        else
            pendingSelection = position
    }

    private var pendingPage: PagerScreen? = null
    /**
     * Only one removal can wait; a second call before readiness replaces the first.
     */
    override fun removePage(page: PagerScreen) {
        if (isReady)
            super<com.dorderio.core.base.Pager>.removePage(page)
        else
            pendingPage = page
    }

    private val pageFragments = SparseArray<ScreenFragment>()
    override val tabTitles = ArrayList<Any>()
    override val tabIcons = ArrayList<Int>()
    override val tabCustomLayouts = ArrayList<Int>()
    override val tabDescriptions = ArrayList<String?>()
    override val pages = ArrayList<PagerScreen>()
    override val pending = ArrayList<PagerScreen?>()
    /**
     * Exposes the same SparseArray instance, so pages that Pager stores here are the ones
     * onOffsetChanged iterates.
     */
    override val fragments: SparseArray<ScreenFragment> get() = pageFragments
    override fun getCount() = pages.size
    /**
     * One flag backs setBusy, startLoadingPages and loadingPages.
     */
    private var pageSwitchInProgress = false
    override fun setBusy(busy: Boolean) { pageSwitchInProgress = busy }
    override val loadingPages get() = pageSwitchInProgress
    override fun startLoadingPages() { pageSwitchInProgress = true }
    override fun loadPagerAdapter() { refreshPager() }
    override var selectedTab = 0
    override var canScrollTabs = false
    override val hideTabsOnScroll get() = false
    override val isConvertFilesScreen get() = true

    override val toolbarActivity: ToolbarActivity? get() = null

    override val fragment: Fragment
        get() = this

    /**
     * Follows firstTab, which scrollToPage sets.
     */
    override val initialPage: Int get() = firstTab

    /**
     * Becomes true once onPagerLoaded has run.
     */
    override val isReloadingPages get() = wasShown

    override val isPagerVisible: Boolean get() = false

    private var isTabElevated = false
    override fun setTabElevated(elevated: Boolean) { isTabElevated = elevated }
    override val isTabElevationEnabled: Boolean get() = isTabElevated

    override fun notifyScrollChanged() {
        super.notifyScrollChanged()

        // Forwarded only when no child screen is shown.
        if (childScreen == null)
            fragments[currentPage]?.notifyScrollChanged()
    }

    override var selectedPage = 0
    private var wasShown = false
    private var loaded = false
    /**
     * Shares its backing flag with isViewAttached.
     */
    override var restored: Boolean
        get() = loaded
        set(value) { loaded = value }

    override fun canNavigateBack() = false

    /** Refreshing a pager refreshes its pages. */
    override fun refresh() = super<Pager>.refresh()

    override fun onScreenSelected() {
        updatePagerUi()
    }

    override fun onPagerLoaded() {
        wasShown = true
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        initPager(savedInstanceState)
        onCreateView(savedInstanceState)
    }

    override fun updatePagerUi() {
        super.updatePagerUi()
    }

    override fun onResume() {
        super.onResume()

        // Skipped when inflation failed, since the pager views would not exist.
        if (!inflationFailed)
            loadPagerWhenReady()

        // Apply a selection that was requested before the fragment was ready
        if (!inflationFailed && (pendingSelection > -1 || pendingPage != null)) {
            (findViewCached(R.id.vp) as ViewPager?)?.runWhenLaidOut(this) { vp ->
                if (pendingSelection > -1) {
                    vp.setCurrentItem(pendingSelection, false)
                    pendingSelection = -1
                } else {
                    // A pending selection takes precedence, so a pending removal is handled only
                    // on a resume where no selection is waiting.
                    removePage(pendingPage!!)
                    pendingPage = null
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current page under selected_page in the saved state.
        outState.putInt("selected_page", currentPage)
    }

    override fun handleBackPress(): Boolean {
        if (super.handleBackPress())
            return true

        // Reached only when this screen did not handle the press; a missing page fragment counts
        // as not handled.
        return this.fragments[currentPage]?.handleBackPress() == true
    }

    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
    }

    override fun inflateTabView(index: Int, tabView: View?, inflater: View?, callback: ((Pager, View) -> Unit)?) {
        super.inflateTabView(index, tabView, inflater, callback)
    }

    override fun setFragmentAt(index: Int, fragment: ScreenFragment) {
    }

    /**
     * The cast throws if the layout has no view with id vp.
     */
    override val viewPager: ViewPager get() = findViewCached(R.id.vp) as ViewPager

    override fun getOffscreenPageLimit() = 1

    override fun scrollToPage(firstPage: Int) {
        this.firstTab = firstPage
    }

    private var firstTab = 0

    override val tabLayout get() = findViewCached(R.id.tl) as TabLayout?

    override val secondTabLayout: TabLayout? get() = null

    override fun getPageIndex(page: PagerScreen) = super.getPageIndex(page)

    override fun createAdapter() = ScreenPagerAdapter(this)

    fun initPager(savedInstanceState: Bundle?) {
        // -1 is passed when there are no arguments or they lack first_page.
        setupPager(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }

    override val isViewAttached get() = loaded

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every page fragment, not only the current one, receives the app bar offset.
        for (i in 0 until pageFragments.size()) {
            pageFragments.keyAt(i)
            pageFragments.valueAt(i).onOffsetChanged(appBarLayout, verticalOffset)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageScrollStateChanged(state: Int) { }

    /**
     * By default scrollable tabs follow hasFixedTabs, which also feeds the layout choice in
     * getLayoutRes.
     */
    open fun isScrollableTabs() = hasFixedTabs()

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
    }

    /**
     * True when either this screen or the current page's fragment can scroll up.
     */
    override fun canScrollUp() = super.canScrollUp() || fragments[currentPage]?.canScrollUp() == true

    @CallSuper
    override fun refreshPager(removedExtraPages: Boolean, scrollUpAllFragments: Boolean) {
        super.refreshPager(removedExtraPages, scrollUpAllFragments)
    }

    open fun hasNoTabs() = false

    override fun onUserVisibilityChanged(visible: Boolean) {
        // Only the current page's fragment receives the visibility change.
        fragments[currentPage]?.userVisibleHint = visible

        // Because isPagerVisible is false in this class, this load runs only in subclasses that
        // override it.
        if (visible && !wasShown && isPagerVisible)
            loadPagerOnLaidOutIf { pager?.getOffscreenPageLimit() == 0 }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cleared so views from the destroyed layout are not returned once a new view is created.
        clearViewCache()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateTabLayout()
    }
}
