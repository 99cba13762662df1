/*
 * Runs a ViewPager and its TabLayout from default interface methods, while the implementer holds
 * the state: the pages, four tab lists that run parallel to them by index, the page fragments and
 * several flags. setupPager configures the pager and adapter, restores the selected page, recolors
 * the tab text and indicator, and may then call loadPager. loadPager fills an empty pager through
 * refreshPager, binds the tabs, applies icons and custom tab layouts, and selects the page.
 * refreshPager clears every list, then calls onPagesReset, whose addPage calls fill them again,
 * before it updates the adapter. The pager also listens to itself, so page changes recolor the tab
 * icons through onPageChanged.
 */
package com.dorderio.core.base

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.fragments.ColorMenuClickListener
import com.dorderio.app.fragments.create.CreateClickListener
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenPagerAdapter
import com.dorderio.core.util.isActiveFragment
import com.dorderio.core.util.isOnScreen
import com.dorderio.core.util.logException
import com.dorderio.core.util.matchesColor
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.view.LimitedViewPager
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.CancellationException
import com.dorderio.core.util.ColorUtils2

/**
 * Also a page change listener: setupPager registers the implementer itself on the ViewPager, and
 * onPageSelected forwards to onPageChanged.
 */
interface Pager : ViewPager.OnPageChangeListener {
    /** The index of the selected page. */
    var selectedPage: Int

    /** The same index as [selectedPage], under the name this interface's own code uses. */
    var currentPage: Int
        get() = selectedPage
        set(value) {
            selectedPage = value
        }

    var selectedTab: Int

    /**
     * Page fragments keyed by position; refreshPager clears them, and refresh reads them for
     * positions 0 until getCount().
     */
    val fragments: SparseArray<ScreenFragment>

    /**
     * tabTitles, tabIcons, tabCustomLayouts and tabDescriptions share their indices with pages:
     * addPage inserts into all of them at the same index, removePage removes that index from each,
     * and refreshPager clears them all.
     */
    val tabTitles: ArrayList<Any>
    val tabIcons: ArrayList<Int>
    val tabCustomLayouts: ArrayList<Int>
    val tabDescriptions: ArrayList<String?>

    val pages: ArrayList<PagerScreen>

    /** The pages' screens, by position (the same list as [pages]). */
    val screens: List<PagerScreen>
        get() = pages

    /** Pages waiting to be added. */
    val pending: ArrayList<PagerScreen?>

    val loadingPages: Boolean

    var canScrollTabs: Boolean

    val hideTabsOnScroll: Boolean

    fun startLoadingPages()

    fun loadPagerAdapter()

    /**
     * Adds the pages again. [force] recreates the adapter; [animate] scrolls smoothly back to the
     * selected page.
     */
    fun reloadPages(force: Boolean, animate: Boolean) {
        // resetPage = false keeps the current page, moved to the last page if it no longer exists;
        // the page is then set again with [animate], because refreshPager sets it without
        // animation.
        refreshPager(initialiseAdapters = force, resetPage = false)
        if (getCount() > 0)
            viewPager.setCurrentItem(selectedPage, animate)
    }

    fun getCount(): Int

    /**
     * Uses equals, so it gives -1 for a page not in the list; removePage and selectPageItem check
     * for that.
     */
    fun getPageIndex(page: PagerScreen): Int = pages.indexOf(page)

    val isViewAttached: Boolean

    val isPagerVisible: Boolean

    val isReloadingPages: Boolean

    val isTabElevationEnabled: Boolean

    val viewPager: ViewPager

    val adapter2: PagerAdapter

    val fragment: Fragment?

    val toolbarActivity: ToolbarActivity?

    val tabLayout: TabLayout?

    val secondTabLayout: TabLayout?

    fun setFragmentAt(position: Int, fragment: ScreenFragment)

    /** Called once the fragment of the page at [position] has been created or restored. */
    fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) = Unit

    fun insertPage(index: Int, page: PagerScreen, fragment: ScreenFragment)

    /**
     * Adds the pages (addPage ...); called each time they are reset. Implementers override this or
     * [fillPager], its other name.
     */
    fun onPagesReset() = fillPager()

    /**
     * With neither onPagesReset nor fillPager overridden, no pages are added and the pager stays
     * empty.
     */
    fun fillPager() = Unit

    /**
     * Used when the saved or default page is negative, and whenever refreshPager resets the page.
     */
    val initialPage: Int

    fun getOffscreenPageLimit(): Int

    /**
     * Hands the inflated custom tab [view] to [callback], [tabView] being its parent
     */
    fun inflateTabView(position: Int, view: View?, tabView: View?, callback: (Pager.(View) -> Unit)?) {
        callbackWithView(view, tabView, callback)
    }

    /**
     * Runs [callback] on the inflated [view]; nothing happens without a view.
     */
    fun callbackWithView(view: View?, tabView: View?, callback: (Pager.(View) -> Unit)?) {
        if (view != null)
            callback?.invoke(this, view)
    }

    fun setBusy(busy: Boolean)

    var restored: Boolean

    /** Brings the tab layout in line with the pages. */
    fun updatePagerUi() {
        updateTabLayout()
    }

    /**
     * Called by setupPager only when the pager has no adapter yet, and by refreshPager when
     * initialiseAdapters is true.
     */
    fun createAdapter(): ScreenPagerAdapter

    fun selectPage(index: Int) {
        viewPager.currentItem = index
    }

    fun setTabElevated(elevated: Boolean)

    fun addPageRes(
        page: PagerScreen,
        @StringRes titleRes: Int,
        @DrawableRes iconRes: Int = 0,
        @LayoutRes customLayout: Int = 0,
        tabDescription: String? = null,
        index: Int = -1
    ) {
        // A titleRes of 0 gives an empty title, which getTabHeight does not count as a tab with
        // both an icon and a title.
        addPage(page, if (titleRes == 0) "" else getTextResource(titleRes), iconRes, customLayout, tabDescription, index)
    }

    fun addPage(
        page: PagerScreen,
        title: String,
        @DrawableRes iconRes: Int = 0,
        @LayoutRes customLayout: Int = 0,
        tabDescription: String? = null,
        index: Int = -1
    ) {
        // An index of -1 appends; a non-negative index inserts and shifts later pages, and must
        // not exceed the list size, or ArrayList.add throws. The same index goes to all five lists
        // so that they stay aligned.
        pages.let { if (index < 0) it.add(page) else it.add(index, page) }
        @Suppress("NAME_SHADOWING") val title = title.toLowerCaseLocale()
        tabTitles.let { if (index < 0) it.add(title) else it.add(index, title) }
        tabIcons.let { if (index < 0) it.add(iconRes) else it.add(index, iconRes) }
        tabCustomLayouts.let { if (index < 0) it.add(customLayout) else it.add(index, customLayout) }
        tabDescriptions.let { if (index < 0) it.add(tabDescription) else it.add(index, tabDescription) }
    }

    /**
     * Set up once the view exists; it registers the listener, so repeated calls add it again.
     */
    fun setupPager(savedInstanceState: Bundle?, defaultPage: Int) {
        // True for any saved bundle, even one without the selected_page key.
        restored = savedInstanceState != null
        viewPager.offscreenPageLimit = getOffscreenPageLimit()
        viewPager.addOnPageChangeListener(this)
        if (isRtl())
            viewPager.rotationY = 180f
        // An existing adapter is kept as it is.
        if (viewPager.adapter == null)
            viewPager.adapter = createAdapter()

        // Bundle.getInt returns 0 when the key is missing, so a restored bundle without it selects
        // page 0, not defaultPage.
        currentPage = savedInstanceState?.getInt("selected_page") ?: defaultPage
        // A negative page means none was chosen, so initialPage is used; otherwise
        // selectPageDeferred only stores the index while there are no pages yet, and loadPager
        // applies it later.
        if (currentPage < 0)
            currentPage = initialPage
        else
            selectPageDeferred(currentPage)

        // With elevation handling off, this just reports whether the tab layout already has an
        // elevation.
        if (!isTabElevationEnabled)
            setTabElevated((tabLayout?.elevation ?: 0f) > 0f)

        // Swap the theme colors of the selected tab text and the indicator for the accent color
        val primary = primaryColor(viewPager.context)
        val accent = accentColor(viewPager)
        // The tab colors are left alone when the accent equals the primary color.
        if (accent != primary) {
            tabLayout?.let { firstTabLayout ->
                val layouts = secondTabLayout?.let { listOf(firstTabLayout, it) } ?: listOf(firstTabLayout)
                for (layout in layouts) {
                    val themeTextColor = defaultTextColor(layout.context)
                    val themeAccentTextColor = accentTextColor(layout.context)
                    // null when the layout has no text colors, and 0 when no color matches the
                    // selected state.
                    val selectedColor =
                        layout.tabTextColors?.getColorForState(intArrayOf(android.R.attr.state_selected), 0)
                    // Selected text in the primary color becomes the accent color with the same
                    // alpha; for 0x80FF0000, shr 24 sign-extends to 0xFFFFFF80, and the 0xff mask
                    // leaves 0x80, or 128.
                    if (matchesColor(primary, selectedColor))
                        layout.setTabTextColors(
                            layout.tabTextColors!!.defaultColor,
                            ColorUtils2.withAlpha(accent, selectedColor!! shr 24 and 0xff)
                        )
                    else if (themeAccentTextColor != themeTextColor && matchesColor(themeTextColor, selectedColor))
                        // Otherwise, when the theme's accent text color differs from its default
                        // text color and the selected text uses the default, the accent text color
                        // replaces it, with the alpha kept the same way.
                        layout.setTabTextColors(
                            layout.tabTextColors!!.defaultColor,
                            ColorUtils2.withAlpha(themeAccentTextColor, selectedColor!! shr 24 and 0xff)
                        )
                    // Within this branch, every layout gets the accent as its indicator color,
                    // whichever text rule applied.
                    layout.setSelectedTabIndicatorColor(accent)
                }
            }
        }

        // Loads right away only while the pager is not visible or is reloading.
        if (!isPagerVisible || isReloadingPages)
            loadPager()
    }

    /**
     * How many tabs fit in a row. For example, a tablet in landscape gives 7, and a phone whose
     * smallest width is 320dp gives 5. With no toolbar activity, isLandscape is null, so the
     * portrait counts apply.
     */
    fun getTabColumns(): Int = when {
        getBoolean(R.bool.is_large_tablet) -> when ((fragment?.toolbarActivity ?: toolbarActivity)?.isLandscape) {
            true -> 9
            else -> 6
        }
        getBoolean(R.bool.is_tablet) -> when ((fragment?.toolbarActivity ?: toolbarActivity)?.isLandscape) {
            true -> 7
            else -> 5
        }
        else -> when {
            resourcesConfiguration.smallestScreenWidthDp > 240 -> 5
            else -> 4
        }
    }

    /**
     * Returns the tab layout height in pixels, taller when a tab shows both an icon and a title or has a custom layout
     */
    fun getTabHeight(): Int {
        val defaultTabHeight = getDimensionPixelSize(R.dimen.tab_layout_height)
        // With a 48px default, any tab that has both an icon and a non-empty title, or a custom
        // layout, makes the layout 72px. tabCustomLayouts is size-checked because the loop runs
        // over tabIcons.
        return if ((0 until tabIcons.size).any {
                tabIcons[it] > 0 && tabTitles[it].toString().isNotEmpty() || it < tabCustomLayouts.size && tabCustomLayouts[it] > 0
            })
            3 * defaultTabHeight / 2 else defaultTabHeight
    }

    /**
     * @return Whether all tabs fit without scrolling. Pages are added and cleared again to count them if there are
     * none yet
     */
    fun hasFixedTabs(): Boolean {
        // With no pages yet, a fragment and a pager that is not visible, onPagesReset runs only so
        // the pages can be counted, and the lists are emptied again. For example, 4 pages with 5
        // columns gives fixed tabs.
        var count = getCount()
        if (count == 0 && fragment != null && !isPagerVisible) {
            onPagesReset()
            count = getCount()

            pages.clear()
            tabTitles.clear()
            tabIcons.clear()
            tabCustomLayouts.clear()
            tabDescriptions.clear()
        }
        return count < getTabColumns()
    }

    private fun loadPager() {
        var selectedPage = currentPage
        // An empty pager is filled by refreshPager, which then also does the UI updates.
        val initialisePages = getCount() == 0

        // A visible pager whose view is not attached returns to initialPage.
        val resetPage = !isViewAttached && isPagerVisible

        if (initialisePages)
            refreshPager(initialiseAdapters = false, resetPage = resetPage)

        // Reads the page again, since the reset replaced it with initialPage.
        if (resetPage)
            selectedPage = currentPage

        // Clamps the page: 5 with 3 pages gives 2, and any page with no pages gives 0.
        if (this.currentPage >= getCount())
            currentPage = Math.max(0, getCount() - 1)

        // setupWithViewPager rebuilds the tabs from the adapter, so icons and custom views are
        // applied after it.
        tabLayout?.setupWithViewPager(viewPager)

        // For a LimitedViewPager, each tab view gets a CreateClickListener in place of its click
        // listener.
        if (tabLayout != null && viewPager is LimitedViewPager) {
            for (i in 0 until tabLayout!!.tabCount)
                tabLayout?.getTabAt(i)?.view?.setOnClickListener(CreateClickListener(this, 27))
        }

        setupIconsAndInflateCustomLayouts()

        // After refreshPager has run, the UI has already been updated.
        if (!initialisePages) // The UI updates were done in refreshPager
            updatePagerUi()

        if (getCount() > 0) {
            // Passes the clamped page; onPageChanged does nothing when this already equals
            // currentPage.
            onPageSelected(Math.min(selectedPage, Math.max(0, getCount() - 1)))

            // Scroll to the selected tab once the tab views exist, hence the delay
            if (!hasFixedTabs() && selectedPage >= getTabColumns() / 2 || isRtl())
                runOnUiDelayed(100L) { tabLayout?.setScrollPosition(currentPage, 0f, false) }
        }

        updateTabLayout()
        onPagerLoaded()
    }

    /** Called each time loading the pager has finished. */
    fun onPagerLoaded() = Unit

    /**
     * The condition runs only when the pager is visible and not reloading; loading then waits for
     * layout plus 10ms.
     */
    fun loadPagerOnLaidOutIf(condition: () -> Boolean) {
        if (!isReloadingPages && isPagerVisible && condition()) {
            viewPager.onLaidOut(fragment) {
                runOnUiDelayed(10L) {
                    loadPager()
                }
            }
        }
    }

    /**
     * Loads the pager once laid out, unless the parent pager keeps no pages off screen
     */
    fun loadPagerWhenReady() {
        // Inside a ScreenFragment whose pager keeps no pages off screen, it does not load; in
        // every other case it does.
        loadPagerOnLaidOutIf { (fragment as? ScreenFragment)?.pager?.let { it.getOffscreenPageLimit() > 0 } ?: true }
    }

    fun nextPage(): Boolean {
        // Stops at the last page and returns false, with no wrap-around.
        if (currentPage < getCount() - 1) {
            selectPage(currentPage + 1)
            return true
        }

        return false
    }

    fun previousPage(): Boolean {
        // Stops at the first page and returns false.
        if (currentPage > 0) {
            selectPage(currentPage - 1)
            return true
        }

        return false
    }

    /**
     * Clears and adds the pages again while busy.
     *
     * @param initialiseAdapters Set as true to recreate the adapter, otherwise simply data change notification will be
     * called on it.
     *
     * @param resetPage Set to true to go back to [initialPage] instead of maintaining the current one
     */
    @CallSuper
    open fun refreshPager(initialiseAdapters: Boolean = false, resetPage: Boolean = true) {
        setBusy(true)

        // The fragments are dropped too, so refresh finds none until they are set again.
        fragments.clear()
        pages.clear()
        tabTitles.clear()
        tabIcons.clear()
        tabCustomLayouts.clear()
        tabDescriptions.clear()

        // Goes on when there is no fragment or it is active; an inactive fragment leaves every
        // list empty.
        if (fragment?.isActiveFragment != false) {
            if (resetPage)
                currentPage = initialPage

            onPagesReset()
            if (resetPage)
                currentPage = initialPage // In case onPagesReset() changed it

            // Clamps the page: keeping page 4 with 3 pages gives 2, while a reset or no pages
            // gives 0.
            if (currentPage >= getCount())
                currentPage = if (!resetPage && getCount() != 0) getCount() - 1 else 0

            val page = currentPage

            if (initialiseAdapters)
                viewPager.adapter = createAdapter()
            else
                adapter2.notifyDataSetChanged()

            // Runs after the adapter change, as the tabs are rebuilt from the adapter.
            setupIconsAndInflateCustomLayouts()
            viewPager.setCurrentItem(
                if (page >= getCount())
                    if (!resetPage && getCount() != 0) getCount() - 1 else 0
                else page,
                false
            )

            updatePagerUi()
        }

        setBusy(false)
    }

    override fun onPageSelected(position: Int) {
        onPageChanged(position)
    }

    /**
     * What every pager does when a page is selected; implementers that override [onPageSelected]
     * call it first.
     */
    fun onPageChanged(position: Int) {
        // Gives the old tab icon the inactive tint and the new one the active tint; a repeated
        // position changes nothing.
        if (position != currentPage) {
            val activity = fragment?.activity ?: toolbarActivity
            tabLayout?.getTabAt(currentPage)?.icon?.setColorFilter(
                getIconInactiveColor(activity),
                PorterDuff.Mode.SRC_IN
            )
            tabLayout?.getTabAt(position)?.icon?.setColorFilter(getIconActiveColor(activity), PorterDuff.Mode.SRC_IN)
            currentPage = position
        }
    }

    /**
     * Refreshes the pages' fragments that are ready and on screen
     */
    fun refresh() {
        (0 until getCount()).map { fragments[it] }
            .filter { it != null && it.isCreated() && it.isOnScreen() }
            .forEach { it!!.refresh() }
    }

    fun selectPageDeferred(page: Int) {
        // With no pages, it only stores the index; otherwise it posts the selection to run after
        // the current UI work, and skips it if the fragment is no longer active by then.
        if (getCount() == 0)
            currentPage = page
        else runOnUiDelayed(0L) {
            if (fragment?.isActiveFragment != false)
                viewPager.setCurrentItem(page)
        }
    }

    /** Goes to [page]; before there are pages, that page is the one loading selects. */
    fun scrollToPage(page: Int) {
        selectPageDeferred(page)
    }

    /**
     * Takes [page] and its tab out of the pager, until the pages are reset.
     */
    fun removePage(page: PagerScreen) {
        // Absent pages are ignored.
        val index = getPageIndex(page)
        if (index < 0) return

        // The parallel lists lose the same position, as addPage fills them together.
        pages.removeAt(index)
        // The size check covers tab lists shorter than pages.
        for (list in listOf(tabTitles, tabIcons, tabCustomLayouts, tabDescriptions))
            if (index < list.size) list.removeAt(index)

        // The adapter change also rebuilds the tabs.
        adapter2.notifyDataSetChanged()
        updateTabLayout()
    }

    fun selectPageItem(page: PagerScreen) {
        val itemIndex = getPageIndex(page)
        // Does nothing for a missing page or the page already selected.
        if (itemIndex > -1 && itemIndex != currentPage)
            selectPage(itemIndex)
    }

    /**
     * Returns whether the elevation was applied; it is applied only while elevation handling is
     * enabled.
     */
    fun setTabsElevation(elevation: Boolean): Boolean {
        if (isTabElevationEnabled) {
            tabLayout?.elevation = if (elevation) toolbarElevation else 0f
            secondTabLayout?.elevation = if (elevation) toolbarElevation else 0f
            return true
        }

        return false
    }

    private fun setupIconsAndInflateCustomLayouts() {
        // Elvis binds tighter than >, so this reads (tabCount ?: 0) > 0: no tab layout or no tabs
        // means no work.
        if (tabLayout?.tabCount ?: 0 > 0) {
            // These colors are captured here and applied to each custom layout's text1 view.
            val tabTextColors = tabLayout!!.tabTextColors

            for ((i, contentDescription) in tabDescriptions.withIndex())
                tabLayout?.getTabAt(i)?.contentDescription = contentDescription

            val activity = fragment?.activity ?: toolbarActivity

            // Only tabs with an icon are changed; the current page gets the active tint.
            for ((i, iconRes) in tabIcons.withIndex()) {
                if (iconRes != 0) {
                    tabLayout?.getTabAt(i)?.apply {
                        val draw = getDrawable(iconRes, activity)
                        draw.setColorFilter(
                            if (i == currentPage) getIconActiveColor(activity) else getIconInactiveColor(activity),
                            PorterDuff.Mode.SRC_IN
                        )
                        setIcon(draw)
                    }
                }
            }

            // Counts custom layouts still inflating; each callback subtracts one, and at zero the
            // layout is shown and scrolled. With the default inflateTabView, attached inflation
            // calls back at once, so the count returns to zero for each tab.
            val lock = Any()
            var pendingInflation = 0

            if (fragment?.isActiveFragment != false) {
                for ((i, inflateRes) in tabCustomLayouts.withIndex()) {
                    if (inflateRes != 0) {
                        try {
                            synchronized(lock) {
                                pendingInflation++
                            }

                            val tab = tabLayout?.getTabAt(i)

                            // Runs on the inflated layout, synchronously or from the async
                            // inflater.
                            val callback: Pager.(View) -> Unit = {
                                val textView = it.findViewById<View>(android.R.id.text1) as? TextView
                                textView?.setTextColor(tabTextColors)

                                if (tab?.customView == null) {
                                    // Setting the custom view resets the description and text
                                    if (tab != null) {
                                        try {
                                            tab.contentDescription = tabDescriptions.getOrNull(i)
                                        } catch (t: Throwable) {
                                            if (t is CancellationException) throw t
                                            logException(6, t)
                                        }
                                    }
                                    if (textView != null && tab != null) {
                                        try {
                                            // Copies the layout's text1 text to the tab; errors
                                            // are logged, while cancellation is rethrown.
                                            tab.text = textView.text
                                        } catch (t: Throwable) {
                                            if (t is CancellationException) throw t
                                            logException(6, t)
                                        }
                                    }
                                    tab?.customView = it
                                }

                                synchronized(lock) {
                                    // Decremented under the same lock as the increments.
                                    pendingInflation--
                                }

                                if (pendingInflation == 0) {
                                    // All custom tabs are in place: shown again if hidden for them below, scrolled to the selected one
                                    if (tabLayout?.visibility == View.INVISIBLE) tabLayout?.visibility = View.VISIBLE
                                    // Waits for layout, then scrolls under the same condition
                                    // loadPager uses.
                                    tabLayout?.doAfterLayout {
                                        if (!hasFixedTabs() && currentPage >= getTabColumns() / 2 || isRtl())
                                            tabLayout?.setScrollPosition(currentPage, 0f, false)
                                    }
                                }
                            }

                            // setCustomView inflates into the tab and installs the view, so the
                            // callback finds a custom view and only colors text and counts down.
                            if (isViewAttached) {
                                val inflatedView = tab?.setCustomView(inflateRes)?.customView
                                val parent = inflatedView?.parent as? ViewGroup
                                if (parent != null)
                                    inflateTabView(i, inflatedView, parent, callback)
                            } else {
                                // Without an attached view, AsyncLayoutInflater inflates into the
                                // tab view, and ColorMenuClickListener carries the index and
                                // callback.
                                val tabView = tab?.view as? ViewGroup

                                if (tab != null && tabView != null) {
                                    AsyncLayoutInflater(tabView.context).inflate(
                                        inflateRes,
                                        tabView,
                                        ColorMenuClickListener(this, i, callback, 2)
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            // A failing tab is logged so the rest still get their layouts.
                            if (t is CancellationException) throw t
                            logException(6, t)
                        }
                    }
                }
            }

            // The layout is hidden only while inflations are still pending.
            if (pendingInflation > 0) {
                if (tabLayout == null) return

                // Hidden until the custom tab layouts are inflated
                tabLayout?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fixed mode when all tabs fit, otherwise scrollable; the height follows getTabHeight.
     */
    fun updateTabLayout() {
        tabLayout?.tabMode = when {
            hasFixedTabs() -> TabLayout.MODE_FIXED
            else -> TabLayout.MODE_SCROLLABLE
        }

        tabLayout?.layoutParams?.height = getTabHeight()
        // No indicator for a collapsed tab layout
        if (tabLayout?.layoutParams?.height == 1)
            tabLayout?.setSelectedTabIndicatorHeight(0)
    }
}
