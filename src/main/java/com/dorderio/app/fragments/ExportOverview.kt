/*
 * Shows a project's pages as a horizontal, non-refreshable row of thumbnails. Tapping a page
 * toggles its position in a selection, which is broadcast as a "cmdPagesSelected" event tagged
 * with this fragment's hash code. The project is read from the fragment arguments and replaced
 * when matching "cmdUpdateProject" or "cmdGotOpenedPdf" events arrive. The selection comes from
 * saved state or arguments and is written back in onSaveInstanceState. Raw PDF projects are
 * rendered per page, other pages load from URLs, and pendingPageIds marks pages whose image event
 * had a false flag so they get a broken-image fallback instead of a missing-page ping.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.brokenImagePlaceholder
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.render
import com.dorderio.app.utilities.test.export
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.argInitialArguments
import com.dorderio.core.util.initialLabelUrl
import com.dorderio.core.util.log
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.plusDistinct
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.presentations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import com.dorderio.core.util.ColorUtils2 as ViewPadding

class ExportOverview : RecyclerScreenFragment<Page>() {
    override fun isRefreshable() = false

    override val screen = Screen.EXPORT_OVERVIEW

    lateinit var project: Project

    /** The URL the screen opened with ([initialLabelUrl]), kept from its first creation. */
    private var sbInitialLabelUrl: String? = null

    private var selectedPositions = mutableListOf<Int>()
    /**
     * Thread-safe set of page ids, filled by "cmdOnTheFlyJpegIsNowThere" events whose flag is
     * false. bind reads it to add a broken-image fallback and to skip pingMissing for those pages.
     */
    private val pendingPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    // Pages matching the print product get their own view type
    override fun getItemViewType(position: Int) = if (project.matchesPrintProduct(position)) -3 else 0

    override fun refreshFromNetwork() = Unit

    override val refreshesFromNetwork: Boolean get() = false

    override fun getCache(): List<Page> = project.pages

    override fun getLayoutRes(): Int = R.layout.fragment_static_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = argInitialArguments
        // Falls back to an empty Project when the arguments hold none, so the lateinit project is
        // set before any view or item code reads it.
        project = projectFrom(args) ?: Project()
        if (savedInstanceState == null)
            sbInitialLabelUrl = initialLabelUrl()

        // Saved state wins only if it contains the "item" key. Otherwise the arguments must carry
        // an integer array list under "item", because the !! throws on null.
        selectedPositions = (if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ITEM)) savedInstanceState else args).getIntegerArrayList(ARG_ITEM)!!
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        if (project.isRawPdf && isPdfFlavor)
            // Tags the request with this fragment's hashCode so the "cmdGotOpenedPdf" reply can be
            // matched in onEventMainThread.
            Event("cmdRequestOpenedPdf", null, hashCode(), null, null, null, project).postDelayed(0L)

        super.onCreateView(savedInstanceState)

        export.smallPageList.set(recyclerView)
        // Cleared on every view creation, so pending marks from an earlier view do not affect the
        // new bindings.
        pendingPageIds.clear()

        recyclerView.run {
            val margin = dpToPx(3).toInt()
            ViewPadding.setSpacing(margin, this)
        }

        // Mirrors the base padding across sides. In LTR, with paddingRight 12 and a left inset of
        // 24, the left padding becomes 36; RTL does the same with the right inset.
        recyclerView.setOnApplyWindowInsets {
            if (isRtl()) {
                ViewPadding.setPaddingRight(paddingLeft + it.systemWindowInsetRight, this)
            } else {
                ViewPadding.setPaddingLeft(paddingRight + it.systemWindowInsetLeft, this)
            }
        }
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_page_export_overview

    override fun createViewHolder(viewType: Int, v: View) = ViewHolder(v)

    /**
     * The cast assumes the base class created a LinearLayoutManager; orientation is set only after
     * super has built it.
     */
    override fun initLayoutManager() {
        super.initLayoutManager()
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override val emptyViewEnabled: Boolean get() = false

    fun isItemSelected(position: Int) =
        position in selectedPositions

    /**
     * Toggles the selection. remove takes the element, not an index, so tapping 5 turns [2, 5]
     * into [2], and tapping 7 turns [2] into [2, 7].
     */
    override fun onItemClick(position: Int, v: View) {
        if (!selectedPositions.remove(position))
            selectedPositions += position

        notifyItemChanged(position)

        // Sends the current list with this fragment's hashCode as value. This fragment receives
        // its own event and copies the list in the "cmdPagesSelected" branch.
        Event("cmdPagesSelected", null, toolbarActivity?.hashCode() ?: 0, null, selectedPositions, hashCode()).postDelayed(0L)
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUpdateProject" -> {
                // Swaps in the event's instance only when it equals the current project. The new
                // cache key is then stored under "argProject", and the items are refreshed.
                if (project == event.project) {
                    project = event.project!!
                    arguments?.putString("argProject", project.getCacheKey())
                    refreshItems()
                }
            }
            "cmdGotOpenedPdf" -> {
                if (event.project == project && event.value == hashCode())  // Only the answer to this fragment's own request
                    project = event.project!!
            }
            "cmdPagesSelected" -> {
                if (event.value == hashCode()) {  // Do not respond to selection of pages elsewhere
                    val selectedPositions = event.data as MutableList<Int>
                    val previouslySelected = this.selectedPositions
                    // Copies the list so later toggles do not change the list held by the event.
                    this.selectedPositions = selectedPositions.toMutableList()

                    // Rebinds the union of the new and old positions, so deselected rows also lose
                    // their highlight. Old [1, 3] with new [3, 4] refreshes 3, 4 and 1.
                    for (position in selectedPositions.plusDistinct(previouslySelected))
                        notifyItemChanged(position)
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The event carries the project's encoded id in text and the page id in delay.
                if (event.text == project.encodedId) {
                    val page = items.firstOrNull { event.delay == it.id }

                    if (page != null) {
                        // Only an explicit false marks the page as pending; a null or true flag
                        // just rebinds it.
                        if (event.flag == false)
                            pendingPageIds.add(page.id)

                        updateItem(page)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // putIntegerArrayList needs an ArrayList, so the mutable list is copied into one.
        outState.putIntegerArrayList(ARG_ITEM, ArrayList(selectedPositions))
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val pageImage: ImageView = v.findViewById(R.id.ivPage)
        val pageLabel: TextView = v.findViewById(R.id.tvPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)

        init {
            // Sets the width to the measured height once laid out, so each thumbnail is square.
            pageImage.onLaidOut(this@ExportOverview) {
                // Keep the page thumbnail square
                layoutParams.width = height
                requestLayout()
            }
        }

        override fun bind(position: Int, item: Page) {
            val selected = isItemSelected(position)

            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (selected) View.VISIBLE else View.GONE

            // The label comes from the print product's page numbering, not directly from the list
            // position.
            pageLabel.text = Project.getPageNumber(project.printProduct, position).formatInt()

            // Waits for layout so the view's size is known for fit() and for the placeholder Size.
            pageImage.onLaidOut(this@ExportOverview) {
                val imageView = this
                if (project.isRawPdf)
                    (this@ExportOverview.activity ?: return@onLaidOut).render(project, position, imageView, RenderSize.TINY, false) { creator, _ ->
                        creator.fit().centerCrop()
                    }
                else {
                    loadImage(item.getUrl("/344/"), imageView, this@ViewHolder, { creator ->
                        if (project.wasCreatedWithoutOpening())
                            // For projects created without opening, the image is neither stored in
                            // the network cache nor in the memory cache.
                            creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                        creator.fit().centerCrop()

                        if (item.id in pendingPageIds)
                            creator.withBrokenImageFallback(
                                brokenImagePlaceholder(
                                    this@ExportOverview.activity,
                                    Size(imageView.layoutParams.width, imageView.layoutParams.height),
                                    null
                                ),
                                true
                            )
                    }) { _, loaded ->
                        log("onPageLoadFailed: " + item.getUrl("/877/"))
                        // Pings only on a failed load of a page that is not pending, and only
                        // while this holder is still bound to the same position after recycling.
                        if (!loaded && item.id !in pendingPageIds && dataPosition == position)
                            (recycler as? ExportOverview)?.let { overview ->
                                overview.project.pingMissing(overview.hostActivity ?: return@let, position + 1, item, "/344/")
                            }
                    }
                }
            }
        }

        override fun onUnbindItem(position: Int, item: Page) {
            // Cancels with the same page number, item and size path that pingMissing uses, so a
            // recycled holder leaves no ping running.
            project.cancelPings(position + 1, item, "/344/")
        }
    }

    companion object {
        private const val ARG_ITEM = "item"
    }
}
