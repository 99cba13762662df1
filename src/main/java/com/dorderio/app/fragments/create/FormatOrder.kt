/*
 * Shows format categories as a reorderable, two-level list in which each root category can expand
 * in place to show its formats as leaf rows directly below it. Only one root is open at a time:
 * selectedPosition records it, and expandedRange, getItemViewType, the drag rules and the checkbox
 * logic all read it. Checkboxes and the toolbar select-all box switch the enabled flags on
 * categories and formats. Drag and drop, removing custom formats and unit filter changes are
 * written back through the format order preferences and the repositories, and each successful
 * change sets RESULT_OK on the activity.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory as FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.saveFormats
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.saveCustomFormats as deleteCustomFormats
import com.dorderio.app.utilities.getFormatOrderPrefs as getFormatOrder
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isOfflineOrCustomFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isBackgroundRemoverFlavor
import com.dorderio.app.utilities.isGridsOrWattpadFlavor
import com.dorderio.app.utilities.isUnitFilterStrict
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.paperUnitFilter
import com.dorderio.app.utilities.saveFormatOrder as setFormatOrder
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setLongClickToastRes
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.core.util.ColorUtils2

@AndroidEntryPoint
open class FormatOrder : Hilt_FormatOrder() {

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Created only on the FORMAT_ORDER screen (see onCreateView). While it is null, the drag
     * handles start no drag.
     */
    var itemTouchHelper: ItemTouchHelper? = null
    var selectedPosition: Int? = null // data position of the expanded root item
    /**
     * Select-all checkbox taken from the options menu's action view. It stays null until the menu
     * is created, so initCheckBox does nothing before then.
     */
    var checkBox: CheckBox? = null

    /**
     * Read in onCreate, before any holder exists. Holder init blocks read it only once, so a later
     * change does not reach holders that are already built.
     */
    var hideCheckBoxes: Boolean = false

    inner class LeafViewHolder(itemView: View) : FormatViewHolder(itemView) {
        val removeButton: View? = itemView.findViewById(R.id.bRemove)

        /**
         * With the checkboxes hidden, the remove button is re-anchored to the parent's end with an
         * 8dp margin, so it takes the place of the missing box.
         */
        init {
            if (hideCheckBoxes && removeButton != null) {
                val familyParams = removeButton.layoutParams as RelativeLayout.LayoutParams
                familyParams.removeRule(RelativeLayout.START_OF)
                familyParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                familyParams.marginEnd = dpToPx(8).toInt()
            }
            removeButton?.setLongClickToastRes(R.string.remove)
            // Removing a custom format first takes the row out of the list and out of
            // customFormats. Persistence then runs on the IO dispatcher. The cast holds because
            // every assignment to customFormats in this class supplies a mutable list.
            removeButton?.setOnPositionClickListener { position ->
                addOrRemove(position, null)?.let { item ->
                    (customFormats as MutableCollection<FormatSection>).remove(item)

                    lifecycleScope.launch(ioDispatcher) {
                        deleteCustomFormats(customFormats)
                        // The id is also removed from the saved order of the custom category, so a
                        // later expandSection does not sort by an id that no longer exists.
                        val customOrder = getFormatOrder("CUSTOM_FORMATS")
                        customOrder.remove(item.id)
                        setFormatOrder("CUSTOM_FORMATS", customOrder)

                        // If custom formats remain, the open root gets the shortened list.
                        // Otherwise the now-empty custom root is taken out on the main thread, the
                        // selection is cleared, and CUSTOM_FORMATS is removed from the top-level
                        // order before the sections are saved.
                        if (customFormats.isNotEmpty()) {
                            items.firstOrNull { it.id == "CUSTOM_FORMATS" }?.formats = customFormats
                        } else {
                            withContext(mainDispatcher) { addOrRemove(selectedPosition!!, null) }?.setEnabled(true)
                            selectedPosition = null

                            val currentOrder = getFormatOrder("")
                            if (currentOrder.isNotEmpty()) {
                                currentOrder.remove("CUSTOM_FORMATS")
                                setFormatOrder("", currentOrder)
                            }

                            formatsRepository.saveFormats()
                        }

                        activity?.setResult(Activity.RESULT_OK)
                    }
                }
            }
        }

        /**
         * Leaf rule, evaluated against the open root at selectedPosition. Checking a leaf turns
         * the root on if it was off. Unchecking turns the root off only when the root has formats
         * and none of them reports enabled. In every case the leaf keeps the checked state it was
         * given. If no root is open, the value is returned unchanged.
         */
        override fun onCheckedChange(item: FormatSection, isChecked: Boolean): Boolean {
            val superSection = selectedPosition ?: return isChecked
            val subsection = items[superSection]
            val isEnabled = if (isChecked) {
                if (!subsection.isEnabled()) {
                    subsection.setEnabled(true)
                    selectedPosition?.let(::notifyItemChanged)
                }
                true
            } else {
                val subsections = subsection.formats

                when {
                    subsections.isEmpty() -> isChecked
                    subsections.any { it.isEnabled() } -> isChecked
                    else -> {
                        subsection.setEnabled(false)
                        selectedPosition?.let(::notifyItemChanged)
                        isChecked
                    }
                }
            }
            return isEnabled
        }

        override fun bind(position: Int, item: FormatSection) {
            super.bind(position, item)

            // ref identifies the row: a custom format is keyed by its dimensions and unit, for
            // example 800x600px; every other item is keyed by its id.
            val ref = item.let { it as? LayoutFormat }?.let { if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null } ?: item.id
            val screen = orderScreen

            when {
                screen == Screen.FORMAT_ORDER -> {
                    if (item.id == "CUSTOM_FORMATS") {
                        myFormats.cell.button.remove.custom.set(removeButton)
                    } else {
                        myFormats.cell.button.remove.set(removeButton, ref)
                    }
                }
            }

            // Only custom formats show the remove button. Every other leaf hides it.
            removeButton?.run { visibility = if (item.let { it as? LayoutFormat }?.isCustom == true) View.VISIBLE else View.GONE }
        }
    }

    inner class RootViewHolder(itemView: View) : FormatViewHolder(itemView) {
        val expandButton: ImageView = itemView.findViewById(R.id.bExpand)

        init {
            if (hideCheckBoxes) {
                val familyParams = expandButton.layoutParams as RelativeLayout.LayoutParams
                familyParams.removeRule(RelativeLayout.START_OF)
                familyParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                familyParams.marginEnd = dpToPx(8).toInt()
            }
            // Tapping the arrow of the open root collapses it. Tapping any other root expands that
            // root, and expandSection closes the previously open one first.
            expandButton.setOnPositionClickListener {
                if (selectedPosition == null || selectedPosition != it)
                    expandSection(it)
                else
                    collapseSection(it)
            }
        }

        /**
         * Applies one enabled value to every format of the root. Checking always gives true.
         * Unchecking gives anyNotChecked(sections): when every format is on, the result is false
         * and all formats are switched off; when at least one format is off, the result is true
         * and all formats are switched on. The leaf rows are refreshed only when this root is the
         * one that is open.
         */
        override fun onCheckedChange(item: FormatSection, isChecked: Boolean): Boolean {
            val sections = item.formats.toMutableList()
            val enabled = if (isChecked) true else anyNotChecked(sections)
            sections.asSequence().filter { it.isEnabled() != enabled }.forEach { it.setEnabled(enabled) }
            val position = dataPosition
            if (position == selectedPosition) {
                // Leaf rows start right after the root, so the refreshed range starts at data
                // position + 1, converted to an adapter position to account for header rows.
                notifyAdapterItemRangeChanged(toAdapterPosition(position + 1), sections.size)
            }
            return enabled
        }

        override fun bind(position: Int, item: FormatSection) {
            super.bind(position, item)

            val ref = item.let { it as? LayoutFormat }?.let { if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null } ?: item.id
            val screen = orderScreen

            when {
                screen == Screen.FORMAT_ORDER -> {
                    if (item.id == "CUSTOM_FORMATS") {
                        myFormats.cell.button.expandCollapse.custom.set(expandButton)
                    } else {
                        myFormats.cell.button.expandCollapse.set(expandButton, ref)
                    }
                }
            }

            // A root without formats shows no arrow. Its checkbox follows the arrow's visibility,
            // so that root shows no checkbox either.
            expandButton.visibility = if (item.formats.isEmpty()) View.GONE else View.VISIBLE
            expandButton.setImageResource(
                if (selectedPosition == null || selectedPosition != position)
                    R.drawable.ic_expand_more_24dp
                else
                    R.drawable.ic_expand_less_24dp
            )
            if (!hideCheckBoxes) {
                activeCheckBox?.visibility = expandButton.visibility
            }
        }
    }

    abstract inner class FormatViewHolder(itemView: View) : BaseItemHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tvName)
        /**
         * Looked up as an optional view and cast, so the result is null when a layout has no
         * cbActive view or the view is not a CompoundButton.
         */
        val activeCheckBox = itemView.findViewById<View>(R.id.cbActive) as? CompoundButton
        // Set while bind syncs the box with its item, so that syncing enables or disables nothing.
        var isBinding = false

        init {
            if (hideCheckBoxes) {
                activeCheckBox?.visibility = View.GONE
            } else {
                activeCheckBox?.setLongClickToastRes(R.string.select)
                // Listener flow: the abstract onCheckedChange decides the enabled value, and that
                // value is then stored on the item at this holder's data position.
                activeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                    if (isBinding) return@setOnCheckedChangeListener
                    val item = items[dataPosition]
                    item.setEnabled(onCheckedChange(item, isChecked))
                }
            }
            // Pressing the drag handle starts a drag through itemTouchHelper. Returning false
            // leaves the touch event free for other handlers.
            itemView.findViewById<View?>(R.id.ivDragHandle)?.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper?.startDrag(this@FormatViewHolder)
                false
            }
        }

        abstract fun onCheckedChange(item: FormatSection, isChecked: Boolean): Boolean

        override fun bind(position: Int, item: FormatSection) {
            // Views are tagged with ref. Screens other than FORMAT_ORDER tag only the item view,
            // through resize. The custom category root gets fixed tags without a ref.
            val ref = item.let { it as? LayoutFormat }?.let { if (it.isCustom) "${it.width}x${it.height}${it.unit}" else null } ?: item.id
            val screen = orderScreen

            when {
                screen != Screen.FORMAT_ORDER -> resize.button.set(itemView, ref)
                item.id == "CUSTOM_FORMATS" -> {
                    myFormats.cell.custom.set(itemView)
                    myFormats.cell.checkBox.custom.set(activeCheckBox)
                }
                else -> {
                    myFormats.cell.set(itemView, ref)
                    myFormats.cell.checkBox.set(activeCheckBox, ref)
                }
            }

            // Naming: a category shows its title. A format without a title shows its dimensions. A
            // format with a title shows the title and dimensions combined through the
            // s1_s2_in_brackets string.
            val isNotCustomRoot = item !is LayoutFormat
            val name = if (isNotCustomRoot) {
                item.title
            } else if ((item as LayoutFormat).title.isNullOrEmpty()) {
                item.dimensionsText
            } else {
                com.dorderio.core.base.getString(R.string.s1_s2_in_brackets, item.title, item.dimensionsText)
            }
            nameView.text = name
            isBinding = true
            activeCheckBox?.isChecked = item.isEnabled()
            isBinding = false
        }
    }

    inner class UnitFilterViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        val valueView: TextView = itemView.findViewById(R.id.tvValue)

        init {
            val labelView: TextView = itemView.findViewById(R.id.tvLabel)
            labelView.text = com.dorderio.core.base.getString(
                R.string.s1_s2_in_brackets,
                getTextResource(R.string.paper_size),
                getTextResource(R.string.measurement_unit)
            )
            // The header row opens the unit filter picker dialog. bind shows the title of the
            // current paperUnitFilter.
            itemView.setOnClickListener { toolbarActivity?.showDialog(DialogScreen.UNIT_FILTER_PICKER) }
        }

        override fun bind(position: Int) {
            valueView.text = paperUnitFilter.title
        }
    }

    override val screen: Screen get() = orderScreen

    /**
     * Open so a subclass can reuse this list for another screen. Any screen other than
     * FORMAT_ORDER gets no drag helper and different view tags.
     */
    open val orderScreen: Screen = Screen.FORMAT_ORDER

    var customFormats: List<LayoutFormat> = ArrayList()

    final override val refreshesFromNetwork: Boolean
        get() = true

    /**
     * Standard sizes must be fetched if the categories or size limits are empty, or if the unit
     * filter header is shown while no unit filter is cached.
     */
    val isLoadRequired: Boolean
        get() = sizeRepository.categories.isEmpty() || sizeRepository.sizeLimits.isEmpty() || headerCount > 0 && Cache.unitFilter == null

    final override val headerCount: Int
        get() = if ((isDorderioFlavor && (!hasMicroAppFlavor || isGridsOrWattpadFlavor) || isPdfFlavor || isBackgroundRemoverFlavor) && !isOfflineOrCustomFlavor) 1 else 0

    /**
     * A non-null list replaces all rows, so any open section index becomes meaningless and is
     * cleared first. Afterwards the select-all box is re-synced on the main thread.
     */
    final override fun setItems(items: Collection<FormatSection>?) {
        if (items != null)
            this.selectedPosition = null
        super.setItems(items)
        if (items != null)
            lifecycleScope.launchOnMain { initCheckBox() }
    }

    final override fun getLayoutRes(): Int = R.layout.fragment_list

    /**
     * Hiding the checkboxes also drops the checkbox menu, so the select-all box never appears.
     */
    override fun getMenuRes(): Int = if (hideCheckBoxes) -2 else R.menu.checkbox

    /**
     * View type 2 (a leaf) covers exactly the rows of the open section. Every other position gets
     * type 1 (a root).
     */
    final override fun getItemViewType(position: Int): Int = when {
        selectedPosition != null && position in expandedRange -> 2
        else -> 1
    }

    /**
     * The getter has side effects: if the open section has no formats, it clears both
     * selectedPosition and the list selection. Example: a root open at 2 with 3 formats gives
     * 3..5; an open root with no formats gives -10..-10, which matches no list index.
     */
    val expandedRange: IntRange
        get() {
            val subsections = items[selectedPosition!!].formats
            return if (subsections.isEmpty()) {
                // an empty expanded section is deselected
                selectedPosition = null
                removeSelection()
                IntRange(-10, -10)
            } else {
                IntRange(selectedPosition!! + 1, selectedPosition!! + subsections.size)
            }
        }

    /** Clears the list's selected item too (its expanded section went away). */
    private fun removeSelection() {
        selectedIndex = -1
    }

    /**
     * The mapping matches createViewHolder: 1 uses the root layout and RootViewHolder, -2 uses the
     * unit filter row, and any other type uses the leaf layout and LeafViewHolder.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        1 -> R.layout.item_format_order_root
        -2 -> R.layout.item_unit_filter
        else -> R.layout.item_format_order_leaf
    }

    override fun createViewHolder(viewType: Int, v: View): BaseItemHolder = when (viewType) {
        1 -> RootViewHolder(v)
        -2 -> UnitFilterViewHolder(v)
        else -> LeafViewHolder(v)
    }

    /**
     * customFormats is captured before filtering, so it holds every custom format regardless of
     * the current unit filter.
     */
    override fun loadItems(): List<FormatSection> {
        val categories = formatsRepository.readFormatsSections()
        customFormats = categories.firstOrNull { it.id == "CUSTOM_FORMATS" }?.formats?.toMutableList() ?: ArrayList()
        return filterByUnit(categories, true)
    }

    /**
     * With ALL_SIZES the list is returned as is. Otherwise each item is filtered. A LayoutFormat
     * that fails isUnfiltered is dropped. With clone, a category is copied, so its original
     * formats list is left alone; without clone, the category is changed in place. The custom
     * category keeps its object, but its formats are filtered below like those of the others.
     */
    fun filterByUnit(items: List<FormatSection>, clone: Boolean): List<FormatSection> =
        if (paperUnitFilter != UnitFilter.ALL_SIZES) {
            items.asSequence().mapNotNull { item ->
                val section = if (item.id != "CUSTOM_FORMATS") {
                    if (clone && item !is LayoutFormat) {
                        FormatSection().apply {
                            key = item.key
                            id = item.id
                            title = item.title
                            icon = item.icon
                            description = item.description
                            formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                        }
                    } else if (item !is LayoutFormat) {
                        item.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                        item
                    } else if (!item.isUnfiltered) {
                        null
                    } else {
                        item
                    }
                } else {
                    item
                }

                // Categories whose ids are in MicroApp.CERT.formatIds keep all their formats
                // unfiltered.
                if (item.id in MicroApp.CERT.formatIds) {
                    section?.formats = item.formats
                } else {
                    section?.formats = item.formats.asSequence().filter(LayoutFormat::isUnfiltered).toList()
                    // falls back to all formats when filtering leaves none or only pixel based ones
                    if (!isUnitFilterStrict && section != null && section.formats?.all { it.unit == "px" } == true) {
                        section.formats = item.formats
                    }
                }
                section
            }.toList()
        } else {
            items
        }

    /**
     * True only for a non-null list that contains a disabled format. Both null and an empty list
     * give false.
     */
    fun anyNotChecked(formats: List<LayoutFormat>?): Boolean = formats?.any { !it.isEnabled() } == true

    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
    ) {
        /**
         * Drag state kept across the onMove calls of one gesture. clearView resets it at the end
         * of the gesture.
         */
        var isDraggingRoot = false
        var fromPosition = -1
        var toPosition = -1

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val pFrom = viewHolder.adapterPosition
            val pTo = target.adapterPosition

            // fromPosition is set on the first move only, so it stays the starting adapter
            // position while toPosition follows the latest target.
            if (fromPosition < 0) {
                fromPosition = pFrom
                isDraggingRoot = viewHolder.itemViewType == 1
            }

            // a leaf may only be moved within its expanded section
            val isOutsideSection = !isDraggingRoot && (selectedPosition == null || expandedRange.let { range -> toDataPosition(pTo) !in range })

            return if (isOutsideSection)
                false
            else {
                toPosition = pTo
                notifyAdapterItemMoved(pFrom, pTo)
                true
            }
        }

        /**
         * The swipe directions are 0, so no swipe happens and there is nothing to handle.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if ((viewHolder as? RecyclerViewHolder<*>)?.clickable == true) super.getDragDirs(recyclerView, viewHolder) else 0

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                // A root moves among roots only: an open section is closed first, so its leaves
                // neither count in the positions stored as the category order nor stay behind.
                if (viewHolder.itemViewType == 1)
                    selectedPosition?.let { collapseSection(it) }
                // The dragged row is scaled to 110% during the drag. clearView scales it back to
                // 100%.
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.1f).scaleY(1.1f)
            }
        }

        /**
         * Runs once the drag ends. The net move from fromPosition to toPosition is applied to
         * items and then persisted. If the item did not move, or either position does not map to
         * data, nothing is done.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            try {
                super.clearView(recyclerView, viewHolder)
                val itemPosition = toDataPosition(fromPosition)
                val targetItemPosition = toDataPosition(toPosition)
                if (itemPosition != targetItemPosition && itemPosition > -1 && targetItemPosition > -1) {
                    // A dragged root is its own root. For a dragged leaf, the open section's root
                    // is used, and without an open root nothing is saved.
                    val rootItemPosition = if (isDraggingRoot) itemPosition else selectedPosition
                    if (rootItemPosition != null) {
                        val rootItem = items[rootItemPosition]
                        Analytics.logEvent("Drag and drop formats", true, true)
                        items.add(targetItemPosition, items.removeAt(itemPosition))
                        lifecycleScope.launchCatching(
                            ioDispatcher,
                            {
                                if (!isDraggingRoot) {
                                    // Leaf indexes are made relative to the root. Example: root at
                                    // 2, so offset is 3; moving from 4 to 5 moves format index 1
                                    // to 2. An empty saved order is first seeded with the current
                                    // format ids, so the move has entries to shift.
                                    val offset = rootItemPosition + 1
                                    val formats = rootItem.formats.toMutableList()
                                    val order = getFormatOrder(rootItem.id)

                                    if (order.isEmpty())
                                        formats.forEach { order.add(it.id) }

                                    formats.add(targetItemPosition - offset, formats.removeAt(itemPosition - offset))
                                    order.add(targetItemPosition - offset, order.removeAt(itemPosition - offset))
                                    setFormatOrder(rootItem.id, order)
                                    formatsRepository.readFormatsSections().firstOrNull { it.id == rootItem.id }?.formats = formats
                                } else {
                                    // A root moves within the top-level order stored under the
                                    // empty key. If that order is empty, it is seeded with every
                                    // section id from the repository before the move.
                                    val order = getFormatOrder("")
                                    if (order.isEmpty())
                                        formatsRepository.readFormatsSections().forEach { order.add(it.id) }
                                    order.add(targetItemPosition, order.removeAt(itemPosition))
                                    setFormatOrder("", order)
                                    formatsRepository.saveFormats()
                                }
                            },
                            onComplete = { e ->
                                if (e != null) {
                                    showFragmentToastRes(R.string.error)
                                } else {
                                    activity?.setResult(Activity.RESULT_OK)
                                }
                            }
                        )
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so coroutine cancellation still propagates. Any other
                // failure is logged and reported with an error toast.
                if (e is CancellationException) {
                    throw e
                } else {
                    Logger2.log(6, e)
                    showFragmentToastRes(R.string.error)
                }
            }
            // The drag state is reset whether or not the move succeeded, so the next gesture
            // records fresh positions.
            fromPosition = -1
            toPosition = -1
            viewHolder.itemView.animate().setDuration(100L).scaleX(1f).scaleY(1f)
        }
    }

    final override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        if (orderScreen == Screen.FORMAT_ORDER)
            itemTouchHelper = ItemTouchHelper(DragAndDrop()).apply {
                attachToRecyclerView(recyclerView)
            }
        // Roots (type 1) and leaves (type 2) each keep up to 20 recycled views, because expanding
        // and collapsing inserts and removes many rows at once.
        setMaxRecycledViews(1, 20)
        setMaxRecycledViews(2, 20)
    }

    override fun onItemClick(position: Int, v: View) {
        // Tapping any row outside the open section's leaves collapses that section.
        if (selectedPosition != null && position !in expandedRange)
            collapseSection(selectedPosition!!)
    }

    final override fun refreshFromNetwork() {
        // When the unit filter header is shown but no unit filter is cached, user details are
        // fetched first, on the activity's scope. If that fetch fails, a load error is shown and
        // the refresh is finished without loading sizes.
        if (headerCount == 0 || Cache.unitFilter != null) {
            proceedWithRefresh()
        } else {
            val act = activity ?: return
            act.lifecycleScope.launch {
                val userResponse = userRepository.fetchUserDetails(refresh = true)

                if (userResponse is UserDetailsResponse.Success) {
                    proceedWithRefresh()
                } else {
                    showLoadError(this@FormatOrder)
                    onRefreshFinished()
                }
            }
        }
    }

    /**
     * clear() is called only after a successful size fetch, or right away when nothing needs
     * loading. onRefreshFinished runs on every path.
     */
    fun proceedWithRefresh() {
        if (isLoadRequired) {
            lifecycleScope.launch {
                val response = sizeRepository.fetchStandardSizes()
                if (response.success) {
                    clear()
                } else {
                    showLoadError(this@FormatOrder)
                }

                onRefreshFinished()
            }
        } else {
            clear()
            onRefreshFinished()
        }
    }

    fun initCheckBox() {
        // The listener is removed before isChecked is set, so syncing the box does not re-enable
        // or disable every item. The box shows checked if any section or any format is enabled.
        checkBox?.setOnCheckedChangeListener(null)
        checkBox?.run { isChecked = items.any { section -> section.isEnabled() || section.formats.any { it.isEnabled() } } }
        // Select-all applies the value to every section in the list and to each of its formats,
        // then refreshes every row.
        checkBox?.setOnCheckedChangeListener { _, enabled ->
            items.forEach { section ->
                section.setEnabled(enabled)
                section.formats.asSequence().filter { format -> format.isEnabled() != enabled }.forEach { format -> format.setEnabled(enabled) }
            }
            items.indices.forEach(::notifyItemChanged)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The checkboxes are hidden only when argCreateFlow is explicitly false. A missing
        // argument defaults to true, which keeps them visible.
        hideCheckBoxes = arguments?.getBoolean("argCreateFlow", true) == false
    }

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        (menu.findItem(R.id.checkbox)?.actionView as? CheckBox)?.let { checkBox ->
            this.checkBox = checkBox
            ColorUtils2.setCheckBoxPadding(dpToPx(8).toInt(), checkBox)
            checkBox.setLongClickToastRes(android.R.string.selectAll)
            initCheckBox()
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                val host = hostActivity
                if (host != null && event.value == host.hashCode()) {
                    lifecycleScope.launchOnMain {
                        val customFormatsCategory = withContext(ioDispatcher) { formatsRepository.readFormatsSections().firstOrNull { it.id == "CUSTOM_FORMATS" } }

                        customFormatsCategory?.let {
                            customFormats = it.formats.toMutableList()
                        }

                        // No custom category: the list is reloaded. flag true: the category is
                        // new, so it is inserted at the top and opened. Otherwise, if the custom
                        // section is open, the new format is inserted as its first leaf.
                        if (customFormatsCategory == null) {
                            clear()
                        } else if (event.flag == true) {
                            selectedPosition?.let(::collapseSection)
                            addOrRemove(0, customFormatsCategory)
                            scrollToPosition(0)
                            expandSection(0)
                        } else if (selectedPosition != null && items[selectedPosition!!].id == "CUSTOM_FORMATS") {
                            addOrRemove(selectedPosition!! + 1, event.payload as LayoutFormat)
                        }

                        activity?.setResult(Activity.RESULT_OK)
                    }
                }
            }

            "cmdUnitFilterSelected" -> {
                // The chosen filter is cached and the list is cleared, so the next load filters by
                // the new unit.
                Cache.unitFilter = event.payload as UnitFilter
                clear()
                activity?.setResult(Activity.RESULT_OK)
            }
        }
    }

    /**
     * index is the root's position before any collapse. Example: root 2 is open with 3 formats and
     * root 7 is tapped; collapsing shifts root 7 up to 4, so 3 is subtracted first.
     */
    fun expandSection(index: Int) {
        var position = index

        // If a section is already expanded, collapse it first
        selectedPosition?.also {
            val size = items[it].formats.size
            if (size > 0 && position > it)
                position -= size
            collapseSection(it)
        }

        // Expand the section
        if (position < items.size) {
            items[position].let { section ->
                val formats = section.formats.toMutableList()
                if (formats.isNotEmpty()) {
                    // Formats are sorted by their index in the saved order. Ids that are missing
                    // get -1 and, because the sort is stable, come first in their current order.
                    val formatIds = getFormatOrder(section.id)
                    formats.sortBy { formatIds.indexOf(it.id) }

                    // Show the section
                    items.addAll(position + 1, formats)
                    selectedPosition = position
                    notifyItemChanged(position)
                    notifyAdapterItemRangeInserted(toAdapterPosition(position + 1), formats.size)
                }
            }
        }
    }

    /**
     * Leaf rows are removed by equality with the root's formats. The root row is refreshed so its
     * arrow changes back, and the removed range starts right after the root.
     */
    fun collapseSection(position: Int) {
        val item = items[position]
        val sections = item.formats
        if (sections.isNotEmpty())
            items.removeAll(sections as Collection<FormatSection>)
        selectedPosition = null
        notifyItemChanged(position)
        if (sections.isNotEmpty())
            notifyItemRangeRemoved(toAdapterPosition(position + 1), sections.size)
    }

    companion object
}
