/*
 * Shows a project's pages as a scrolling strip of thumbnails, a column in landscape and a
 * horizontal row otherwise, and keeps one selected page index. The index is read from saved state
 * or arguments in onCreate, reapplied after every setItems, and written back in
 * onSaveInstanceState. Each selection change posts a "cmdPageSelected" event tagged with this
 * instance's hashCode, and onEventMainThread ignores its own echoes while taking selections made
 * elsewhere. Each holder sizes its image from the page dimensions, then loads it by local PDF
 * rendering or by URL, and both paths pass the request through one shared modification lambda.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.createPlaceholder
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.getProjectFromBundle
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.mutex
import com.dorderio.app.utilities.render
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getBackgroundDarkColor
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.recycler.ItemSpacingDecoration
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.startInset
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.argumentsOrEmpty
import com.dorderio.core.util.debug
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.resize
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.dorderio.core.util.warning
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.presentations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ViewerOverview : RecyclerScreenFragment<Page>() {

    override val screen = Screen.VIEWER_OVERVIEW

    lateinit var project: Project
    var pageIndex = 0

    /**
     * Ids of pages that a "cmdOnTheFlyJpegIsNowThere" event with flag false reported ready.
     * Membership becomes the ready flag given to the image request and stops pingMissing for that
     * page. Backed by a ConcurrentHashMap, and cleared whenever the screen is created.
     */
    val loadedPageIds = Collections.newSetFromMap<Long>(ConcurrentHashMap<Long, Boolean>())

    override val isTrackable get() = true

    val isBusyForItems get() = true

    override val refreshesFromNetwork get() = false

    fun hasTransitions(): Boolean = false

    override fun getLayoutRes(): Int = R.layout.fragment_viewer_overview

    override fun getCache() = project.pages
    /**
     * Converts the stored page index into an adapter position, so the list can open on the
     * selected page.
     */
    fun getInitialPosition() = toAdapterPosition(pageIndex)

    override fun getItemLayout(position: Int) = R.layout.item_page_viewer

    fun onItemsEmpty() {}

    /**
     * Positions for which the project's print-product check passes get view type -3, and all other
     * positions get 0.
     */
    override fun getItemViewType(position: Int) = if (project.matchesPrintProduct(position)) -3 else 0

    override fun onItemClick(position: Int, view: View) {
        selectPage(position)
        (activity as? Pager)?.let { mutex }
    }

    override fun onItemLongClick(position: Int, view: View) {
        selectPage(position)
    }

    fun selectPage(index: Int, force: Boolean = false) {
        // Skips the current index (unless forced) and any index outside the list, so a stale saved
        // index or a repeated click neither scrolls nor posts an event.
        if ((force || index != pageIndex) && index in items.indices) {
            debug("Viewer onPageSelect: $index")
            pageIndex = index
            scrollToPosition(index)
            updatePageLabel()

            // The value carries the new index and the payload carries this instance's hashCode, so
            // the check in onEventMainThread skips the copy this fragment posted itself.
            Event("cmdPageSelected", value = index, payload = hashCode()).postDelayed(0L)
        }
    }

    /** Shows the selected page's number in the toolbar, e.g. "Page 2 of 5". */
    private fun updatePageLabel() {
        (activity as? ToolbarActivity)?.setSubtitle(getString(R.string.page_s1_of_s2, (pageIndex + 1).formatInt(), items.size.formatInt()))
    }

    override fun setItems(items: Collection<Page>?) {
        super.setItems(items)
        // Runs after the new items are set so a pending pageIndex is applied to the fresh list;
        // forced, as pageIndex is the index selectPage would otherwise skip as unchanged.
        lifecycleScope.launchOnMain { selectPage(pageIndex, true) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = argumentsOrEmpty()

        // Falls back to an empty Project, so the lateinit project is set before getCache or any
        // event handler reads it.
        project = args.getProjectFromBundle() ?: Project()
        // Saved state wins only if it holds "index". Otherwise the argument is used, and
        // Bundle.getInt returns 0 when it is absent.
        pageIndex = savedInstanceState?.takeIf { it.containsKey("index") }?.getInt("index") ?: args.getInt("index")
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        // Raw PDF projects in the PDF flavor ask for the opened PDF, keyed by this hashCode. Only
        // a "cmdGotOpenedPdf" reply with the same value replaces the project.
        if (project.isRawPdf && isPdfFlavor) {
            Event("cmdRequestOpenedPdf", value = hashCode(), project = project).postDelayed(0L)
        }

        super.onScreenCreated(savedInstanceState)

        viewer.pageList.set(recyclerView)
        // Ids from an earlier view would otherwise mark new thumbnails as ready before any event
        // reports them.
        loadedPageIds.clear()

        recyclerView.setOnApplyWindowInsets { insets ->
            layoutParams.width = if (isLandscape) getDimensionPixelSize(R.dimen.viewer_overview_size) + insets.startInset else -1
            layoutParams.height = if (isLandscape) -1 else getDimensionPixelSize(R.dimen.viewer_overview_size)

            setPaddingRelative(
                insets.startInset,
                paddingTop,
                paddingEnd,
                paddingBottom
            )
        }

        recyclerView.addItemDecoration(ItemSpacingDecoration(this, 64))
    }

    val menuOffset: Int get() = 0

    override fun setupLayoutManager() {
        super.setupLayoutManager()

        // The cast assumes the base class creates a LinearLayoutManager. In portrait the strip has
        // a fixed height, so it scrolls horizontally.
        if (!isLandscape)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun createViewHolder(viewType: Int, view: View) = ViewHolder(view)

    inner class ViewHolder(
        view: View
    ) : BaseItemHolder(view) {
        val marginParams = view.layoutParams as ViewGroup.MarginLayoutParams

        val pageImage = view.findViewById<ImageView>(R.id.ivPage)

        override fun bind(position: Int, item: Page) {
            onLaidOut(position) {
                // The margins across the strip's fixed dimension are subtracted: left and right in
                // a landscape column, top and bottom in a portrait row.
                val horizontalPadding = if (isLandscape) marginParams.leftMargin + marginParams.rightMargin else 0
                val verticalPadding = if (isLandscape) 0 else marginParams.topMargin + marginParams.bottomMargin
                val scaledSize = fitSize(Size(item.width, item.height), null, 0f, horizontalPadding, verticalPadding)

                // If fitSize gives no positive size, the image fills the strip's fixed dimension
                // (-1, MATCH_PARENT) and wraps content (-2) along the scroll direction.
                pageImage.layoutParams.width = if (scaledSize.width > 0) scaledSize.width.toInt() else if (isLandscape) -1 else -2
                pageImage.layoutParams.height = if (scaledSize.height > 0) scaledSize.height.toInt() else if (isLandscape) -2 else -1
                pageImage.requestLayout()

                // Applied to every image request, whether it comes from PDF rendering or from a
                // URL. The Boolean is the ready flag, which is forwarded to the broken-image
                // fallback.
                val modification: Recycler<Page>.(RequestCreator, Boolean) -> Unit = { request, ready ->
                    if (this@ViewerOverview.project.wasCreatedWithoutOpening) {
                        // Picasso is told not to store these images in its network or memory
                        // cache.
                        request.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                    }

                    this@ViewerOverview.project.printProduct?.transformRequest(request, position, true)

                    if (scaledSize.width > 0 && scaledSize.height > 0) {
                        // With a known size, the bitmap is resized to exactly the fitted box and
                        // centered inside it. A placeholder of the same size in the dark
                        // background color stands in if loading fails.
                        request.resize(scaledSize.width, scaledSize.height).centerInside()
                            .withBrokenImageFallback(createPlaceholder(hostActivity, scaledSize, getBackgroundDarkColor(hostActivity)), ready)
                    } else {
                        // Without a usable size, the defaults for recycler items are applied with
                        // the same margins taken off.
                        request.resizeForRecyclerWithDefaults(this, horizontalPadding, verticalPadding)
                    }
                }

                // Raw PDF pages are rendered locally at the small size. The callback checks again
                // that the recycler is a live ViewerOverview, so a result arriving after the
                // fragment dies changes nothing.
                if (project.isRawPdf) {
                    (recycler as? ViewerOverview)?.let { overview ->
                        val activity = overview.hostActivity
                        if (activity != null) {
                            (activity as FragmentActivity).render(
                                overview.project,
                                position,
                                pageImage,
                                RenderSize.SMALL,
                                cacheOnly = false
                            ) { creator, ready ->
                                (recycler as? ViewerOverview)?.let { fragment ->
                                    if (fragment.isAlive) modification(fragment, creator, ready)
                                }
                            }
                        }
                    }
                } else {
                    val url = item.getUrl("/344/")
                    loadImage(url, pageImage, this, {
                        // The request counts as ready only if this page's id is already in
                        // loadedPageIds.
                        modification(this, it, (this as ViewerOverview).loadedPageIds.contains(item.id))
                    }) { _, loadFailed ->
                        warning("onPageLoadFailed: " + item.getUrl("/877/"))

                        (recycler as? ViewerOverview)?.let { overview ->
                            if (!loadFailed && dataPosition == position && item.id !in overview.loadedPageIds) {
                                // Reached only when the failure callback's flag is false, the
                                // holder still shows this same position (it was not rebound), and
                                // the page has not been reported ready. The page number passed on
                                // is 1-based.
                                val project = overview.project
                                val activity = overview.hostActivity
                                if (activity != null)
                                    project.pingMissing(activity, position + 1, item, "/344/")
                            }
                        }
                    }
                }
            }
        }

        override fun onBindItem(position: Int, item: Page) {
            // Cancels pings for this page, using the same 1-based number and path segment that
            // pingMissing uses.
            project.cancelPings(position + 1, item, "/344/")
        }
    }

    fun isCurrentPage(position: Int) = position == pageIndex

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPageSelected" -> {
                // Skips the event this instance posted. Selections posted by other instances go
                // through the usual range and same-index checks.
                if (event.payload != hashCode())
                    selectPage(event.value)
            }
            "cmdGotOpenedPdf" -> {
                if (event.project == project && event.value == hashCode())
                    // Equality with the current project decides the match. The event's instance
                    // then replaces the current one, so any newer data it carries takes effect.
                    project = event.project!!
            }
            "cmdUpdateProjectPage" -> {
                if (event.project == project) {
                    project = event.project!!
                    // The event value is treated as the position of the page to redraw.
                    refreshItem(event.value)
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Events are matched to the project by encodedId, and to a page by comparing the
                // page id as a string with the event's extra. Only an explicit false flag marks
                // the page ready; a null or true flag only redraws it.
                if (event.text == project.encodedId) {
                    items.find { it.id.toString() == event.extra }?.let { page ->
                        if (event.flag == false)
                            loadedPageIds.add(page.id)

                        updateItem(page)
                    }
                }
            }
            "cmdUpdateProject" -> {
                if (event.project == project) {
                    project = event.project!!
                    // Keeps the arguments pointing at the updated project's cacheKey. A payload of
                    // true skips the full list refresh.
                    arguments?.putString("argProject", project.cacheKey)
                    if (event.payload != true)
                        refreshItems()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read back in onCreate, where it takes precedence over the "index" argument.
        outState.putInt("index", pageIndex)
    }
}
