/*
 * Shows a project's pages as a grid of previews and reports the chosen page indices to the caller
 * named by callerId, by posting a "cmdPagesSelected" Event. Schedule flow and single-selection
 * flow use a sheet where one tap picks a page and closes it; otherwise an alert with a select-all
 * button and OK/Cancel buttons lets the user toggle several pages. onCreate reads the arguments
 * and restores the selection, refreshFromNetwork loads pages when the cache is not enough, and
 * PageViewHolder loads each preview. pageIds is shared between onEventMainThread, which fills it
 * from preview-ready events, and the image callbacks, which read it.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.loadPreview
import com.dorderio.app.utilities.projectFromArguments
import com.dorderio.app.utilities.render
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.projectPagePicker
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getResourcesConfiguration
import com.dorderio.core.base.getScreenSizeDp
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogScreenFragment
import com.dorderio.core.util.argumentsBundle
import com.dorderio.core.util.buttonTextArgument
import com.dorderio.core.util.callerIdArgument
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.view.Button
import com.dorderio.presentations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ProjectPagesPicker : RecyclerDialogScreenFragment<Page>() {
    /**
     * Also set to true in onCreate whenever scheduleFlow is true.
     */
    var singleSelectionFlow = false
    var scheduleFlow = false
    /**
     * Set only by the positive button; onDismissed reads it to decide whether to post a
     * cancellation event.
     */
    var confirmed = false

    lateinit var project: Project
    /**
     * One flag per page position. It starts empty in schedule flow, and refreshFromNetwork fills
     * it once pages load.
     */
    lateinit var selected: BooleanArray
    lateinit var callerId: String
    lateinit var acceptButtonText: String

    /** Ids of pages whose preview image is known to be available */
    val pageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override val screenName = "Project Pages Picker"

    override val columnCount: Int
        get() {
            val activity = toolbarActivity
            val size = if (activity != null)
                getScreenSizeDp(activity.resources.configuration, true, if (activity.isTwoPane) 2 else 1)
            else
                getScreenSizeDp(getResourcesConfiguration(), true, null)

            // Phones get one column per 100dp of usable width, halved in landscape; 720dp wide in
            // landscape gives 720 / 100 / 2 = 3 columns. A width under 100dp (or 200dp in
            // landscape) truncates to 0 columns, so that result falls back to 2.
            return (size.x / 100f / if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1).toInt().takeIf { it > 0 } ?: 2
        }

    /**
     * Both single-tap flows use a sheet. Multi-select keeps the parent's type, which the alert
     * hooks below configure.
     */
    override val dialogType: DialogScreenFragment.Type
        get() = if (scheduleFlow || singleSelectionFlow) DialogScreenFragment.Type.SHEET else super.dialogType

    override val layoutRes
        get() = if (scheduleFlow)
            R.layout.dialog_scheduler_pages_picker
        else if (singleSelectionFlow)
            R.layout.fragment_list
        else
            R.layout.dialog_project_pages_picker

    val isFixedHeight
        get() = true

    /**
     * 0 means no title; initContent skips setting the title in that case.
     */
    override val titleRes
        get() = if (scheduleFlow)
            R.string.tap_page_to_schedule
        else if (singleSelectionFlow)
            R.string.tap_pages_to_select_them
        else
            0

    override fun getCache(): List<Page> = project.pages

    /**
     * Reloads when the project reports it needs a reload or when no pages are cached yet.
     */
    override val shouldReload: Boolean
        get() = project.needsReload() || project.pages.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scheduleFlow = argumentsBundle.getBoolean("argScheduleFlow")
        singleSelectionFlow = scheduleFlow || argumentsBundle.getBoolean("argSingleSelectionFlow")
        project = arguments?.projectFromArguments() ?: Project()

        // A saved selection wins over the arguments. Otherwise the "index" argument preselects one
        // page: 5 cached pages with index 2 give [F,F,T,F,F]. With no cached pages nothing is
        // preselected here.
        selected = savedInstanceState?.getBooleanArray("item")
            ?: if (scheduleFlow)
                BooleanArray(0)
            else
                BooleanArray(project.pages.size).also { if (it.isNotEmpty()) it[argumentsBundle.getInt("index")] = true }

        // Throws if no caller id argument was supplied.
        callerId = callerIdArgument!!
        acceptButtonText = buttonTextArgument ?: getTextResource(android.R.string.ok)
    }

    override fun initContent(state: Bundle?) {
        super.initContent(state)

        projectPagePicker.button.selectAll.set(view?.findViewById<Button>(R.id.bSelectAll))
        projectPagePicker.pageList.set(recyclerView)

        // Sets the minimum height to half of the screen height value from getScreenSizeDp.
        recyclerView.minimumHeight = getScreenSizeDp(getResourcesConfiguration(), false, null).y / 2

        if (titleRes != 0)
            view?.findViewById<com.dorderio.core.view.TextView>(R.id.tvTitle)?.setText(titleRes)

        // Cleared on each content init, so only preview events received after this point count.
        pageIds.clear()

        // A project without a remote id closes the dialog. The select-all button is wired only in
        // multi-select.
        if (project.remoteId.isEmpty())
            dismissAllowingStateLoss()
        else if (!singleSelectionFlow)
            requireView().findViewById<Button>(R.id.bSelectAll).setOnClickListener {
                // Sets each flag to !scheduleFlow. This branch runs only outside single-selection,
                // and scheduleFlow implies single-selection, so here the value is always true.
                selected.indices.forEach { selected[it] = !scheduleFlow }

                updateItems()
            }
    }

    override fun refreshFromNetwork() {
        // The cache is enough, so no load is needed, but the refresh must still be finished.
        if (!shouldReload) {
            onRefreshFinished()
            return
        }

        // Starts no load at all when the fragment has no activity.
        project.fillPages(activity ?: return, false) { loaded ->
            if (loaded == null) {
                onRefreshFinished()

                showErrorMessage()

                dismiss()
                return@fillPages
            }

            project = loaded

            // Seeds the selection only when it is still empty, as in schedule flow or when no
            // pages were cached, preselecting the "index" argument.
            if (selected.isEmpty()) {
                val newSelection = BooleanArray(loaded.pages.size)
                arguments?.let { newSelection[it.getInt("index")] = true }
                selected = newSelection
            }

            // Stores the loaded project's cache key under "argProject" and passes the loaded
            // project to updateProject.
            arguments?.putString("argProject", loaded.getCacheKey())
            updateProject(activity, loaded)

            updateItems()

            onRefreshFinished()
        }
    }

    override fun configureAlert(builder: AlertDialog.Builder) {
        // confirmed is set before posting, so the following dismiss does not also post a
        // cancellation. objects holds the indices of set flags: [F,T,T] becomes [1,2].
        builder.setPositiveButton(acceptButtonText) { _, _ ->
            confirmed = true
            Event("cmdPagesSelected", callerId, objects = selected.indices.filter { selected[it] }.toIntArray()).postDelayed(0L)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
    }

    override fun onAlertShown(d: AlertDialog) {
        projectPagePicker.button.confirm.set(d.getButton(DialogInterface.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(DialogInterface.BUTTON_NEGATIVE))
    }

    /**
     * Any dismissal that did not go through the positive button posts a cancellation to the
     * caller.
     */
    override fun onDismissed() {
        if (!confirmed)
            Event("cmdPagesSelectionCancelled", callerId).postDelayed(0L)
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_page_order

    fun isSelected(position: Int) = selected[position]

    /**
     * Positions that match the print product get view type -3 and all others get 0. Both types use
     * the same item layout.
     */
    override fun getItemViewType(position: Int) = if (project.matchesPrintProduct(position)) -3 else 0

    /**
     * Single-selection posts only the tapped position and closes. Multi-select toggles that page's
     * flag and rebinds just that row.
     */
    override fun onItemClick(position: Int, v: View) {
        if (singleSelectionFlow) {
            Event("cmdPagesSelected", callerId, objects = intArrayOf(position)).postDelayed(0L)
            dismiss()
        } else {
            selected[position] = !selected[position]

            notifyItemChanged(position)
        }
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<Page> = PageViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under "item", which onCreate reads back first.
        outState.putBooleanArray("item", selected)
    }

    /**
     * Acts only when event.text equals this project's remote id. It finds the page whose id equals
     * event.delay, and a flag of false marks that page's preview as available. The item is rebound
     * either way.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                if (event.text == project.remoteId) {
                    val item = items.find { event.delay == it.id } ?: return

                    if (event.flag == false)
                        pageIds.add(item.id)

                    updateItem(item)
                }
            }
        }
    }

    inner class PageViewHolder(v: View) : RecyclerDialogScreenFragment<Page>.ViewHolder(v) {
        val cardView: CardView = v.findViewById(R.id.flPreview)
        val previewImage: ImageView = v.findViewById(R.id.ivPage)
        val pageLabel: TextView = v.findViewById(R.id.tvPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)
        /**
         * Captured when the holder is created, so every bind can restore the card colour before
         * loading.
         */
        val defaultCardColor: ColorStateList = cardView.cardBackgroundColor

        override fun bind(position: Int, item: Page) {
            // Schedule flow never shows selection marks.
            val selected = !scheduleFlow && this@ProjectPagesPicker.isSelected(position)

            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (selected) View.VISIBLE else View.GONE

            onLaidOut(position) {
                // Shared by both load paths. For projects created without opening, Picasso is told
                // not to store the image in its disk or memory cache. loadPreview then runs with a
                // 12dp value.
                val modification: Recycler<Page>.(RequestCreator, Boolean) -> Unit = { creator, reError ->
                    if (project.wasCreatedWithoutOpening)
                        creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                    creator.loadPreview(item, this, dpToPx(12).toInt(), 0, null, reError)
                }

                // Holders are reused, and an earlier successful load may have left this card
                // transparent.
                cardView.setCardBackgroundColor(defaultCardColor)

                // Raw PDF pages are rendered through render. The callback applies the shared
                // modification only while the recycler is still a live ProjectPagesPicker.
                if (project.isRawPdf) {
                    this@ProjectPagesPicker.activity?.let { a ->
                        a.render(project, position, previewImage, RenderSize.SMALL, false) { creator, reError ->
                            val picker = recycler as? ProjectPagesPicker
                            if (picker != null && picker.isAlive)
                                modification(picker, creator, reError)
                        }
                    }
                } else {
                    // Other pages load from the "/344/" URL. reError is true when the page id is
                    // already in pageIds.
                    loadImage(
                        item.getUrl("/344/"),
                        previewImage,
                        modification = { creator ->
                            modification(this, creator, (this as ProjectPagesPicker).pageIds.contains(item.id))
                        }
                    ) { _, success ->
                        val pp = recycler as? ProjectPagesPicker

                        if (pp != null) {
                            // The holder may have been rebound before this callback runs, so the
                            // card is changed only if dataPosition still equals position. On
                            // failure pingMissing gets a 1-based page number: position 0 becomes
                            // page 1.
                            if ((success || item.id in pp.pageIds) && dataPosition == position) {
                                cardView.setCardBackgroundColor(Color.TRANSPARENT)
                            } else if (!success && dataPosition == position) {
                                val pickerProject = pp.project
                                pp.activity?.let { pickerProject.pingMissing(it, position + 1, item, "/344/") }
                            }
                        }
                    }
                }
            }

            // The label comes from Project.getPageNumber with the print product, which can differ
            // from position + 1.
            pageLabel.text = formatInt(Project.getPageNumber(project.printProduct, position))
        }

        /**
         * Cancels any pings that pingMissing started for this same 1-based page and "/344/" size.
         */
        override fun onBindItem(position: Int, item: Page) {
            project.cancelPings(position + 1, item, "/344/")
        }
    }
}
