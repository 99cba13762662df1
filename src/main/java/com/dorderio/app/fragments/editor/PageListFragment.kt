package com.dorderio.app.fragments.editor

import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.isPermitted
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import org.json.JSONObject

/**
 * A list of a project's pages with one current page, which subclasses open, add, remove and
 * reorder. The editor's restrictions for the project come in the "argRestrictions" argument.
 */
abstract class PageListFragment : RecyclerScreenFragment<Page>() {

    /** The editor's restrictions for the project; empty when there are none. */
    var restrictions = JSONObject()

    /** The screen this list reports as; the fragment's own screen unless overridden. */
    open val screenOverride: Screen? get() = screen

    /** The adapter position of the current page. */
    abstract val selectedPosition: Int

    /** Whether the list takes the whole width (no side margins). */
    open val isFullWidth: Boolean get() = false

    @get:LayoutRes
    abstract val layoutId: Int

    override fun getLayoutRes(): Int = layoutId

    /** The view showing the current page large, when the layout has one. */
    open val currentPageView: View? get() = null

    /** Whether the list can be pulled to refresh. */
    open val supportsRefresh: Boolean get() = true

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    /** The view [id] of this screen's layout; a missing view is not cached, so it is looked up again next time. */
    fun findCachedView(@IdRes id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    /** The size of the display in pixels. */
    val screenSize: Point
        get() = resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    /** The pages to list. */
    abstract fun getPageItems(): List<Page>

    /** Whether the list can be shown as it is, without loading more data first. */
    open fun canShowPageList(): Boolean = true

    override fun loadItems(): List<Page> = getPageItems()

    /** The pages are the project's (as ViewerOverview's): a refresh shows them again and fetches nothing. */
    override val refreshesFromNetwork get() = false

    override fun getCache(): List<Page>? = getPageItems()

    /** The pages are shown through [setItems], where a list adds rows of its own (PageOrder's "add page" tile). */
    override fun refreshFromCache() = setItems(getPageItems())

    /** Whether the restrictions allow [function]. */
    open fun isFunctionAvailable(function: String): Boolean = isPermitted(function, restrictions)

    open fun isSelected(position: Int): Boolean = position == selectedPosition

    /** Opens the page at [position]. */
    abstract fun open(position: Int, v: View)

    open fun onEventMainThread(event: Event) {}

    /** Inserts [page] at [index], or removes the item at [index] when [page] is null; the rows from there on are bound again, as a row shows its place. */
    fun updateItemAt(index: Int, page: Page?) {
        addOrRemove(index, page)
        if (index in items.indices)
            notifyAdapterItemRangeChanged(toAdapterPosition(index), items.size - index)
    }

    /** Shows a page dragged from one adapter position to another. */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        notifyAdapterItemMoved(fromPosition, toPosition)
    }

    fun scrollTo(adapterPosition: Int) {
        if (adapterPosition >= 0)
            recyclerView.scrollToPosition(adapterPosition)
    }

    /** Closes the list: its own container activity, or back within another activity. */
    fun close() {
        val activity = activity
        if (activity is ContainerActivity) activity.finish() else goBack2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority over the arguments, so restrictions survive recreation.
        (savedInstanceState ?: arguments)?.getString("argRestrictions")?.let { restrictions = JSONObject(it) }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        swipeRefreshLayout?.isEnabled = supportsRefresh
        refreshFromCache()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argRestrictions", restrictions.toString())
    }
}
