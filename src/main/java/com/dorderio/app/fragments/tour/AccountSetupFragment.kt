package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R

/**
 * An account set-up step shown as a dialog that pages through screens ([addPage] in [fillPager]):
 * the pages live in the layout's view pager (id vp) as child fragments, each handed to
 * [onPageCreated] when it is made. The step takes part in the account set-up ([AccountSetupBase]);
 * [onDismiss] runs when the dialog has gone away.
 */
abstract class AccountSetupFragment : DialogScreenFragment(), AccountSetupBase {
    abstract val dialogScreen: DialogScreen

    /** The step's dialog style number. */
    open val screenType: Int get() = 0

    abstract val layoutId: Int

    /** True when the step pages through screens in its view pager. */
    open val isPaged: Boolean get() = false

    final override val layoutRes: Int get() = layoutId

    override val screenName: String get() = dialogScreen.name

    /** A native dialog, so the layout is the fragment's own view and can hold the page fragments. */
    override val dialogType: Type get() = Type.NATIVE

    /** The pages in their order. */
    val screens = ArrayList<PagerScreen>()

    val count: Int get() = screens.size

    var currentPage = 0
        private set

    private val viewPager: ViewPager? get() = view?.findViewById(R.id.vp)

    fun addPage(page: PagerScreen) {
        screens += page
    }

    /** Adds the pages with [addPage]; runs each time the pages are rebuilt. */
    open fun fillPager() {}

    /** A page fragment has just been made for [item] at [position]. */
    open fun onPageCreated(position: Int, item: PagerScreen?, fragment: ScreenFragment) {}

    /** Rebuilds the pages from [fillPager] and shows them again. */
    fun refreshPager() {
        screens.clear()
        fillPager()
        if (currentPage >= screens.size)
            currentPage = maxOf(0, screens.size - 1)
        viewPager?.adapter?.notifyDataSetChanged()
        onPageSelected(currentPage)
    }

    /** A page was chosen, by a swipe or a button. */
    open fun onPageSelected(position: Int) {
        onPageChanged(position)
    }

    /** Moves the pager to [position] when that page exists. */
    fun onPageChanged(position: Int) {
        if (position !in screens.indices) return
        currentPage = position
        viewPager?.let { if (it.currentItem != position) it.currentItem = position }
    }

    fun setLoadingVisibility(visibility: Int) = setProgressVisibility(visibility)

    /** The views are ready: the pager is set up (for a paged step) and filled. */
    open fun onCreateView(savedInstanceState: Bundle?) {
        if (!isPaged) return
        currentPage = savedInstanceState?.getInt("selected_page") ?: currentPage
        val pager = viewPager ?: return
        pager.adapter = PageAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (position != currentPage)
                    this@AccountSetupFragment.onPageSelected(position)
            }
        })
        refreshPager()
    }

    /** The dialog has gone away. */
    open fun onDismiss() {}

    override fun initContent(savedInstanceState: Bundle?) = onCreateView(savedInstanceState)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selected_page", currentPage)
    }

    override fun onDismissed() {
        super.onDismissed()
        onDismiss()
    }

    private var setupPending = true

    override val isSetupPending: Boolean get() = setupPending

    override fun markSetupDone() {
        setupPending = false
    }

    override fun onSetupComplete() {}

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupToolbarActivity")
    override fun getToolbarActivity(): ToolbarActivity? = toolbarActivity

    override fun getReason() = readReason()

    @Suppress("INAPPLICABLE_JVM_NAME") @JvmName("getSetupFragment")
    override fun getFragment(): Fragment = this

    private inner class PageAdapter : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = screens.size

        override fun getItem(position: Int): Fragment {
            val page = screens[position]
            return page.create().also { onPageCreated(position, page, it) }
        }

        /** Pages are rebuilt on a refresh, so no old page is kept in place. */
        override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE
    }
}
