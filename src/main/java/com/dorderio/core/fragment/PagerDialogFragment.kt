/*
 * Hosts a ViewPager and an optional TabLayout in a native dialog and implements Pager on top of
 * them. It keeps the page and tab lists plus a SparseArray of screen fragments, and passes most
 * Pager hooks to their default bodies or leaves them empty. A page selection or removal requested
 * before isReady is stored in a pending field; onResume applies it once the pager has been laid
 * out. initContent sets up the pager from the "first_page" argument and paints the root and the
 * pager with the fragment's surface colour.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.base.getFragmentSurfaceColor
import com.dorderio.core.util.isOnScreen
import com.dorderio.core.util.isReady
import com.dorderio.core.util.onLaidOut
import com.google.android.material.tabs.TabLayout

/**
 * A [DialogScreenFragment] shown as a native dialog that hosts a [ViewPager] with its pages.
 */
abstract class PagerDialogFragment : DialogScreenFragment(), Pager {

    final override val dialogType = Type.NATIVE

    final override var restored = false

    var pageIndex = 0
    final override var selectedPage = 0
    final override var selectedTab = 0

    /**
     * Set by onScreenSelected and reported as isReloadingPages; nothing in this class resets it.
     */
    private var isLoaded = false

    /**
     * Busy state is not tracked, which is why loadingPages is always false.
     */
    final override fun setBusy(b: Boolean) {
    }

    override val layoutRes get() = R.layout.fragment_wrap_content_pager

    fun onScreenSelected() {
        isLoaded = true
    }

    final override val isReloadingPages get() = isLoaded

    /** The pager loads once laid out and [loadCondition] holds (see [Pager.loadPagerOnLaidOutIf]). */
    fun setLoadCondition(loadCondition: () -> Boolean) {
        super<Pager>.loadPagerOnLaidOutIf(loadCondition)
    }

    /**
     * Before the fragment is ready, the page is held in pendingPage for onResume; a second call
     * before then replaces the first.
     */
    final override fun removePage(page: PagerScreen) {
        if (isReady())
            super<Pager>.removePage(page)
        else
            pendingPage = page
    }

    override fun onSheetShown(d: Dialog) {
        // Makes the dialog span the full width while its height wraps its content.
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The tab layout is rebuilt after any configuration change.
        updateTabLayout()
    }

    private val views = mutableMapOf<Int, View>()

    /**
     * Returned as fragments; setFragmentAt and insertPage are empty, so no code in this class adds
     * entries to it.
     */
    private val screenFragments = SparseArray<ScreenFragment>()

    override fun clearViews() {
        views.clear()
    }

    override fun findCachedView(id: Int): View? = views[id] ?: view?.findViewById<View?>(id)?.also { views[id] = it }

    /**
     * Null when the layout has no tab layout.
     */
    final override val tabLayout get() =
            findCachedView(R.id.tl) as TabLayout?

    final override val secondTabLayout: TabLayout? get() = null

    /**
     * Not nullable, so reading it before the view exists, or with no vp in the layout, throws.
     */
    final override val viewPager get() = findCachedView(R.id.vp) as ViewPager

    final override val fragments get() = screenFragments

    final override val toolbarActivity: ToolbarActivity? get() = null

    // Page selection requested before the fragment was ready, applied in onResume once the pager is laid out
    private var pendingPosition = -1
    private var pendingPage: PagerScreen? = null

    final override val fragment: Fragment
        get() = this

    /**
     * Throws if the pager has no adapter yet.
     */
    final override val adapter2: PagerAdapter
        get() = viewPager.adapter!!

    @CallSuper
    final override fun refreshPager(initialiseAdapters: Boolean, resetPage: Boolean) {
        super<Pager>.refreshPager(initialiseAdapters, resetPage)
    }

    final override fun setFragmentAt(position: Int, target: ScreenFragment) {
    }

    final override fun addPage(page: PagerScreen, title: String, iconRes: Int, customLayout: Int, tabDescription: String?, index: Int) {
        super<Pager>.addPage(page, title, iconRes, customLayout, tabDescription, index)
    }

    final override fun addPageRes(page: PagerScreen, titleRes: Int, iconRes: Int, customLayout: Int, tabDescription: String?, index: Int) {
        super<Pager>.addPageRes(page, titleRes, iconRes, customLayout, tabDescription, index)
    }

    final override val pages = ArrayList<PagerScreen>()

    final override val tabTitles = ArrayList<Any>()

    final override val tabIcons = ArrayList<Int>()

    final override val tabDescriptions = ArrayList<String?>()

    final override val tabCustomLayouts = ArrayList<Int>()

    final override val pending = ArrayList<PagerScreen?>()

    /**
     * The page count is the size of pages.
     */
    final override fun getCount() = pages.size

    private var isTabElevated = false

    final override fun setTabElevated(elevated: Boolean) {
        isTabElevated = elevated
    }

    final override val isTabElevationEnabled get() = isTabElevated

    /**
     * Keeps one page on each side of the current page alive.
     */
    final override fun getOffscreenPageLimit() = 1

    /** The tabs of a dialog pager never scroll. */
    final override var canScrollTabs = false

    final override val hideTabsOnScroll get() = false

    // setBusy keeps no state, so the pages are never reported as loading.
    final override val loadingPages get() = false

    final override fun startLoadingPages() {
    }

    /** The first page: the "first_page" argument, else the first. */
    final override val initialPage get() = arguments?.getInt("first_page", 0)?.coerceAtLeast(0) ?: 0

    /**
     * False when there is no view or it is detached from the window.
     */
    final override val isViewAttached get() = view?.isAttachedToWindow == true

    // As in PagerScreenFragment: setupPager (from initContent) loads the pages itself.
    final override val isPagerVisible get() = false

    /**
     * Before the fragment is ready, only the latest requested index is kept and applied in
     * onResume.
     */
    final override fun selectPage(pageIndex: Int) {
        if (isReady())
            super<Pager>.selectPage(pageIndex)
        else
            pendingPosition = pageIndex
    }

    final override fun loadPagerAdapter() {
        // Only fragments that are currently on screen are refreshed; null entries are skipped.
        for (i in 0 until screenFragments.size())
            screenFragments.valueAt(i)?.takeIf { it.isOnScreen }?.refresh()
    }

    final override fun setTabsElevation(elevate: Boolean): Boolean {
        return super<Pager>.setTabsElevation(elevate)
    }

    final override fun createAdapter() = ScreenPagerAdapter(this)

    override fun insertPage(position: Int, page: PagerScreen, target: ScreenFragment) {
    }

    final override fun inflateTabView(position: Int, view: View?, tabView: View?, callback: (Pager.(View) -> Unit)?) {
        super<Pager>.inflateTabView(position, view, tabView, callback)
    }

    final override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    final override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    final override fun onPageScrollStateChanged(state: Int) {
    }

    final override fun onResume() {
        super.onResume()

        // With fallbackLayout set, neither the pager loading nor the pending work runs.
        if (!fallbackLayout)
            super<Pager>.loadPagerWhenReady()

        if (!fallbackLayout && (pendingPosition > -1 || pendingPage != null))
            // The pending work waits until the pager is laid out; a pending position is handled
            // first, so when both are set, the pending page stays queued until a later resume.
            onLaidOut(findCachedView(R.id.vp) as ViewPager?, this) { vp ->
                if (pendingPosition > -1) {
                    vp.setCurrentItem(pendingPosition, false)
                    pendingPosition = -1
                } else {
                    // Reached only when pendingPosition is -1, so the outer check has found
                    // pendingPage non-null; if the fragment is not ready yet, removePage stores it
                    // as pending again.
                    removePage(pendingPage!!)
                    pendingPage = null
                }
            }
    }

    override fun onPageSelected(position: Int) {
        super<Pager>.onPageSelected(position)
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved after super, under the key "selected_page".
        outState.putInt("selected_page", selectedPage)
    }

    fun restorePage(state: Bundle?) {
        // Unlike initialPage, a missing argument gives -1 here rather than 0.
        val first = arguments?.getInt("first_page", -1) ?: -1
        super<Pager>.setupPager(state, first)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        restorePage(savedInstanceState)

        // The same surface colour covers the root view and the pager, and the tab layout gets no
        // elevation.
        val color = getFragmentSurfaceColor()
        view?.setBackgroundColor(color)
        viewPager.setBackgroundColor(color)
        tabLayout?.elevation = 0f
    }
}
