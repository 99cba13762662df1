/*
 * Shows a brand kit's colors as a grid of loose colors plus palettes, where each palette is a
 * heading row followed by its colors, and lets managers add, recolor, rename and remove them. Each
 * edit changes two things: the backing list held by brandKitContext (a palette's colors or the
 * brand kit list) and the adapter rows. A cmdBrandKitPaletteUpdated event is then posted. New and
 * recolored colors come back from ColorPickerActivity, and pendingColor and targetPalette record
 * what the picked color applies to. Palettes are fetched apart from loose colors, so
 * addPaletteAfterFetch, scrollToPalette and initialPalette hold work until palette rows are in the
 * list.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.buildPaletteSections
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.normalizeColor
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.addRecentColor as useColor
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.colorHex
import com.dorderio.core.base.dimension
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.util.copyColorToClipboard
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logException
import com.dorderio.core.util.showEditTextDialogRes
import com.dorderio.core.util.toasty
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.setItemSpacing
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Rows mix color circles, palette headings (type "SECTION") and add buttons (kind "ADD" or
 * "ADD_EXTRA"), and a row belongs to a palette when its paletteId is above 0.
 */
class BrandKitColors : BrandKitElements<BrandKitColor>() {
    /**
     * Palette read from argPalette on first creation; setItems or fetchItems scrolls to its first
     * color once that color is in the list, then clears this.
     */
    var initialPalette: BrandKitPalette? = null
    /**
     * Color being recolored through the picker; while set, addColor repaints it instead of adding
     * a new color.
     */
    var pendingColor: BrandKitColor? = null
    /**
     * Palette that a newly picked color goes into; null makes the new color a loose one with
     * paletteId 0.
     */
    var targetPalette: BrandKitPalette? = null
    /**
     * Value of the "item" argument; it is sent to the color picker as the "item" extra when a new
     * color is added.
     */
    var itemId = 0
    /**
     * Set when add palette is tapped before palettes are loaded; the palette fetch clears it and
     * then opens the naming dialog once.
     */
    var addPaletteAfterFetch = false

    override val screen = Screen.BRAND_KIT_COLORS

    override val assetType = BrandKitAssetType.COLOR

    /**
     * Replaces the color with the same id in its palette's colors, or in the brand kit list for a
     * loose color, then replaces adapter row [item]. If no id matches, indexOfFirst gives -1 and
     * the assignment throws; that is logged, and the row is replaced anyway.
     */
    override fun set(item: Int, element: BrandKitColor): BrandKitColor {
        val palette = findPalette(element)
        var list = palette?.colors

        if (palette == null || list == null)
            list = brandKitContext.getBrandKitList()

        if (list != null) {
            try {
                list[list.indexOfFirst { it.id == element.id }] = element
            } catch (t: Throwable) {
                // Coroutine cancellation is passed on rather than logged.
                if (t is CancellationException)
                    throw t
                logException(6, t)
            }
        }

        // A loose color has no palette, so the event carries brandKitContext.createPalette() in
        // its place.
        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.createPalette()).postDelayed(0)

        return replaceItemAt(item, element, false)
    }

    /**
     * Removes the color from its palette or from the brand kit list, then from the adapter.
     * requiresPlaceholder is true when the list ends up with exactly 5 entries. Example: a palette
     * with 6 colors loses one and is left with 5, so its heading row is rebound, and
     * PaletteViewHolder.bind then shows the add button again because 5 < 6.
     */
    override fun remove(asset: BrandKitColor): BrandKitColor? {
        val palette = findPalette(asset)
        var list = palette?.colors

        if (palette == null || list == null)
            list = brandKitContext.getBrandKitList()

        var requiresPlaceholder = false

        if (list != null) {
            try {
                list.removeAt(list.indexOfFirst { it.id == asset.id })
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                logException(6, t)
            }

            requiresPlaceholder = list.size == 5
        }

        // For a loose list that is left with 5 entries, adapter row 0 is removed as well.
        if (palette == null && requiresPlaceholder)
            remove(0)
        else if (palette != null && requiresPlaceholder) {
            // The palette's heading row; rebinding it re-evaluates the visibility of the add
            // button.
            val index = items.indexOfFirst { it.type == "SECTION" && it.paletteId == palette.id }

            if (index > -1)
                refreshItem(index)
            else
                resetSelectionState()
        }

        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.createPalette()).postDelayed(0)

        return remove(asset, false)
    }

    /**
     * Merges freshly fetched palette [sections] into the list shown now: they take the place of the
     * palette rows shown before, in front of the loose colors (the order getCache builds).
     */
    private fun updateItems(sections: List<BrandKitColor>) {
        // Loose colors are rows with paletteId 0 or below that are neither headings nor add
        // buttons; all other rows are replaced by [sections].
        val looseColors = items.filter { it.paletteId <= 0L && it.type != "SECTION" && it.kind != "ADD" && it.kind != "ADD_EXTRA" }
        setItems(sections + looseColors)
    }

    /** Whether palette section rows are on screen. */
    private fun showsPalettes(): Boolean = items.any { it.type == "SECTION" }

    /**
     * Whether the color list may act now: the brand kit access check, for using a color when [selecting]
     * (a pick or long press), else for adding one.
     */
    private fun checkSelectionMode(selecting: Boolean = false): Boolean = ensureBrandKitAccess(forUse = selecting)

    /** Drops the color and palette an earlier edit or add request had selected. */
    private fun clearSelection() {
        pendingColor = null
        targetPalette = null
    }

    /** Clears the selection and rebinds every row (a palette's heading, with its add button, was not found). */
    private fun resetSelectionState() {
        clearSelection()
        notifyDataSetChanged()
    }

    override fun parseItem(joItem: JSONObject) = BrandKitColor(joItem)

    override fun createPlaceholder(objectSection: String) = BrandKitColor(objectSection)

    /**
     * Builds the list from cached data: palette sections from buildPaletteSections come first,
     * then the current folder's loose colors. Without a cached loose list it falls back to the
     * base class. Without cached palettes it shows only the loose colors.
     */
    override fun getCache(): List<BrandKitColor> {
        val itemsAndPlaceholder = currentFolderItems()
        val palettes = brandKitContext.getBrandKitPalettes()
        val itemsWithSectionHeadingsAndPlaceholders = palettes?.let { buildPaletteSections(it, folders, canManage) }

        return when {
            itemsAndPlaceholder != null && itemsWithSectionHeadingsAndPlaceholders != null -> itemsWithSectionHeadingsAndPlaceholders + itemsAndPlaceholder
            itemsAndPlaceholder == null -> super.getCache()
            else -> itemsAndPlaceholder
        }
    }

    /**
     * Puts the new row at its place in both the adapter and the backing list: palette colors go
     * into their palette's block, loose colors go to the front.
     */
    override fun addItem(asset: BrandKitColor) {
        val newIndex: Int

        if (asset.paletteId > 0L) {
            // Insert into the palette on the library, after the colors of all palettes before it
            val firstPaletteItemIndex = items.indexOfFirst { it.type == "SECTION" && it.paletteId > 0L }
            // The first heading's index (plus 1 to step past the heading when a manager adds a
            // color), plus the colors and the heading of every palette listed before this one.
            // Example: first heading at 4, canManage, third palette, with the first two palettes
            // holding 3 and 6 colors, gives 4 + 1 + (3+1) + (6+1) = 16.
            newIndex = (
                if (firstPaletteItemIndex < 0)
                    items.size
                else if (canManage && asset.type != "SECTION")
                    firstPaletteItemIndex + 1
                else
                    firstPaletteItemIndex
            ) + brandKitContext.getBrandKitPalettes()!!.subList(0, brandKitContext.getBrandKitPalettes()!!.indexOf(findPalette(asset)!!)).fold(0) { acc, palette -> acc + palette.colors.size + 1 }

            findPalette(asset)!!.let { palette ->
                if (asset.type.equals(BrandKitAssetType.COLOR.name, true))
                    // Only assets typed COLOR go into the palette's own list, at its front, which
                    // matches a row placed at the head of the palette block.
                    palette.colors.add(0, asset)

                // A full palette no longer shows its add button
                if (palette.colors.size == 6)
                    // With canManage, newIndex - 1 is the palette's heading row.
                    refreshItem(newIndex - 1)

                Event("cmdBrandKitPaletteUpdated", palette).postDelayed(0)
            }
        } else {
            // A new loose color always takes index 0.
            newIndex = 0
            brandKitContext.getBrandKitList()?.add(newIndex, asset)

            if (brandKitContext.getBrandKitList()?.size == 6)
                // When the loose list reaches 6 entries, the row at index 0 is removed before the
                // new color is inserted there.
                remove(newIndex)

            Event("cmdBrandKitPaletteUpdated", brandKitContext.createPalette()).postDelayed(0)
        }

        addItemAt(newIndex, asset, false)
    }

    override fun addItems(index: Int, items: Collection<BrandKitColor>) {
        addItems(items, index, false)
    }

    override fun saveItems(folderId: Long, items: ArrayList<BrandKitColor>) {
        if (brandKitContext.isCompany)
            // A CopyOnWriteArrayList copies [items] on construction, so later changes to the
            // passed list do not reach the cache.
            Cache.companyColors = CopyOnWriteArrayList(items)
        else
            Cache.userColors = CopyOnWriteArrayList(items)
    }

    /**
     * A refresh with no palette rows on screen goes through the base two-argument fetch. Any other
     * call fetches all palettes without pagination and merges them as sections in front of the
     * loose colors.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh && !showsPalettes()) {
            fetchItems(refresh, false)
            return
        }

        lifecycleScope.launchOnMain {
            val result = repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.PALETTE, requireActivity())

            if (result.success) {
                getRecyclerState().setDirty(false)
                // Relies on a successful fetch having stored the palettes on brandKitContext.
                val palettes = brandKitContext.getBrandKitPalettes()!!
                val sections = buildPaletteSections(palettes, folders, canManage)

                if (showsPalettes())
                    updateItems(sections)
                else
                    updateItems(sections)
            } else if (userVisible)
                showError(false)

            // Loading ends on both success and failure, before the deferred steps below run.
            onLoadingFinished()

            if (addPaletteAfterFetch) {
                // Cleared before addPalette runs so the dialog opens only once.
                addPaletteAfterFetch = false

                if (brandKitContext.getBrandKitPalettes() != null)
                    addPalette()
            }

            // Holds a color that arrived through cmdAddColorToBrandKit before palettes were shown;
            // targetPalette was set at that point, so addColor puts the color into that palette.
            val pending = scrollToPalette

            if (pending != null) {
                // First color row of that palette, skipping its heading.
                val index = items.indexOfFirst { it.paletteId == pending.second.id && it.type != "SECTION" }
                scrollToPosition(toAdapterPosition(index), null)
                addColor(pending.first)
                scrollToPalette = null
            } else {
                // With no held color, scrolls once to the palette passed as an argument, if one is
                // still waiting.
                val palette = initialPalette

                if (palette != null) {
                    val index = items.indexOfFirst { it.paletteId == palette.id && it.type != "SECTION" }
                    scrollToPosition(toAdapterPosition(index), null)
                    initialPalette = null
                }
            }
        }
    }

    /**
     * Copies through the JSON form, keeping the id.
     */
    override fun cloneItem(element: BrandKitColor) = BrandKitColor(element.toJsonWithId())

    override fun isPaginationAllowed() = isLibraryUnlocked

    override fun canPaginate(): Boolean {
        // Paging also stays possible while palettes are still unloaded.
        return super.canPaginate() || brandKitContext.getBrandKitPalettes() == null
    }

    /**
     * Number of circles that fit in a row: the screen width minus 24dp, divided by a circle's
     * diameter plus its margin on both sides. Example: (1080 − 72) / (120 + 2 × 12) = 1008 / 144 =
     * 7.
     */
    override val spanCount: Int
        get() {
            val itemWidth = screenSize.x - 24.dpAsPx.toInt()
            val circleSize = R.dimen.color_circle_diameter.dimension
            val margins = 2 * R.dimen.color_circle_margin.dimension

            return (itemWidth / (circleSize + margins)).toInt()
        }

    /**
     * View type -2 is the add-palette row, 3 a palette heading and 0 a color circle;
     * createViewHolder maps the same numbers.
     */
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_brand_kit_section_colors
        3 -> R.layout.item_brand_kit_palette
        0 -> R.layout.item_color
        else -> super.getItemLayoutId(viewType)
    }

    /**
     * Only users who can manage get the header row.
     */
    override val hasHeader get() = canManage

    val placeholderCount get() = 0

    val hasSectionHeaders = false

    override fun createViewHolder(viewType: Int, v: View) = when (viewType) {
        -2 -> AddPaletteViewHolder(v)
        3 -> PaletteViewHolder(v)
        0 -> CircleViewHolder(v)
        else -> super.createViewHolder(viewType, v)
    }

    /**
     * When folders are known, only folder 0 (if it exists) holds the loose colors and every other
     * folder gets an empty list. Without folders, the loose list is returned.
     */
    override fun getItemsForFolder(folderId: Long): MutableList<BrandKitColor>? {
        val folders = folders

        if (folders != null) {
            return if (folderId == 0L && folders.any { it.id == 0L }) brandKitContext.getBrandKitList() else ArrayList()
        }

        return brandKitContext.getBrandKitList()
    }

    /**
     * A new color from this path is always loose, so any edit or palette target is cleared before
     * the picker opens.
     */
    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        if (checkSelectionMode()) {
            pendingColor = null
            targetPalette = null
            openColorPicker(itemId)
        }
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        setItemSpacing(12.dpAsPx.toInt(), recyclerView)
    }

    override fun onItemClick(position: Int, v: View) {
        handleItemClick(v, position, true)
    }

    override fun onItemLongClick(position: Int, v: View) {
        handleItemClick(v, position, false)
    }

    /**
     * Checks access with forUse false for a tap and true for a long press. On a long press, a
     * manager selects the color, and in placeholder setup the color is stored as recent and
     * returned to the caller. Otherwise a manager gets the action menu. Anyone else copies the hex
     * on a tap, or sees the name (or the hex when there is no name) in a toast on a long press.
     */
    fun handleItemClick(v: View, position: Int, isClick: Boolean) {
        val item = items[position]

        if (checkSelectionMode(!isClick)) {
            if (!isClick && brandKitContext.isManager) {
                Event("cmdColorSelected", value = item.color, payload = item).postDelayed(0)
                onItemSelected(item)
            } else if (!isClick && brandKitContext.isPlaceholderSetup) {
                useColor(item.color)
                // Hands the color back under "item" and closes the screen.
                activity?.setResult(Activity.RESULT_OK, Intent().putExtra("item", item.color))
                activity?.finish()
            } else if (canManage) {
                val pm = ActionPopupMenu(activity ?: return, v)

                pm.addItems(
                    R.id.edit_name to if (item.name.orEmpty().isNotEmpty()) R.string.edit_name else R.string.add_name,
                    R.id.edit to com.stripe.android.R.string.edit,
                    R.id.delete to com.stripe.android.R.string.remove
                )

                // pm.visibleItemIds lists the menu ids that run without further checks; edit is left out of
                // it.
                pm.visibleItemIds = intArrayOf(
                    R.id.copy,
                    R.id.edit_name,
                    R.id.delete
                )

                pm.inflate(R.menu.brand_kit_color)
                // The copy entry's title is set to the hex, so the value to be copied is shown in
                // the menu.
                pm.menu.findItem(R.id.copy).title = item.hex
                pm.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.copy -> activity?.let { copyColorToClipboard(it, item.hex) }
                        // Any name is accepted here; the callback returns null, whereas addPalette
                        // returns a message id for an empty name.
                        R.id.edit_name -> showEditTextDialogRes(R.string.edit_name, R.string.name) { name ->
                            updateItem(item, null) { this.name = name }
                            null
                        }
                        R.id.edit -> {
                            // The picked color will repaint this item, and its palette, if it has
                            // one, becomes the target.
                            pendingColor = item
                            targetPalette = findPalette(item)
                            openColorPicker(item.color)
                        }
                        R.id.delete -> item.remove()
                    }
                    // Returning true marks every menu click as handled.
                    true
                }
                pm.show()
            } else {
                if (isClick) {
                    activity?.let { copyColorToClipboard(it, item.hex) }
                } else
                    toasty(v, item.name?.takeIf { it.isNotEmpty() } ?: colorHex(item.color))
            }
        }
    }

    /**
     * For managers and placeholder setup, any pending edit or palette target is dropped before the
     * selection event is posted with the brand kit context.
     */
    override fun onItemSelected(element: BrandKitColor) {
        if (checkSelectionMode(true)) {
            if (brandKitContext.isManager || brandKitContext.isPlaceholderSetup)
                clearSelection()

            Event("cmdBrandKitElementSelected", payload = element, context = brandKitContext).postDelayed(0)
        }
    }

    /**
     * Renames the element's palette with a PATCH to that palette's endpoint. Only when the
     * response has a result are the element and the palette renamed locally, the row rebound and
     * the update posted. The element must belong to a palette.
     */
    override fun onItemNamed(element: BrandKitColor, holder: NamedElementViewHolder?, name: String) {
        Analytics.onEvent("Update library palette", true, true)

        findPalette(element)!!.let { palette ->
            val payload = BrandKitPalette(palette.toJsonWithId()).apply { this.name = name }.toJson().toRequestBody()

            FirestarterK(
                url = "${BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)}/${palette.id}",
                body = payload,
                server = ServerConfig.apiUrl(),
                method = MethodType.PATCH
            ) {
                if (it.result != null) {
                    element.name = name
                    palette.name = name

                    notifyItemChangedFor(element)

                    Event("cmdBrandKitPaletteUpdated", palette).postDelayed(0)
                } else
                    showError(true)

                // Runs on both success and failure.
                holder?.setEditing(true)
                onLoadingFinished()
            }
        }
    }

    /**
     * Only colors with paletteId above 0 can have a palette; the result is also null when palettes
     * are not loaded or no palette has that id.
     */
    fun findPalette(element: BrandKitColor): BrandKitPalette? {
        return if (element.paletteId > 0L) brandKitContext.getBrandKitPalettes()?.find { it.id == element.paletteId }
        else null
    }

    override fun onSectionRemoved(element: BrandKitColor) {
        Analytics.onEvent("Remove library palette", true, true)

        val palette = findPalette(element)!!

        FirestarterK<Any>(
            url = "${BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany)}/${palette.id}",
            server = ServerConfig.apiUrl(),
            method = MethodType.DELETE
        ) {
            // 204 and 404 both count as deleted, so a palette already gone on the server is still
            // removed locally.
            if (it.status == HTTP_NO_CONTENT || it.status == HTTP_NOT_FOUND) {
                brandKitContext.getBrandKitPalettes()!!.remove(palette)

                // Removes every row with this palette's id, its heading included.
                removeAll {
                    it.paletteId == palette.id
                }

                Event("cmdBrandKitPaletteUpdated", payload = palette, deleted = true).postDelayed(0)
            } else {
                showError(true)
            }

            onLoadingFinished()
        }
    }

    /**
     * Normalizes the picked color code first. If pendingColor is set, it repaints that element.
     * Otherwise it adds a new color to targetPalette's colors, or to the current folder's list,
     * and both blocks set paletteId to the target palette's id, or 0 when there is none.
     */
    fun addColor(newColorCode: Int) {
        val hexValue = normalizeColor(newColorCode)

        pendingColor.let {
            if (it != null) {
                updateItem(it, null) {
                    paint(hexValue)
                }
            } else {
                add(BrandKitColor(), targetPalette?.colors ?: currentFolderItems(), {
                    paletteId = targetPalette?.id ?: 0L
                }) {
                    paletteId = targetPalette?.id ?: 0L
                    paint(hexValue)
                }
            }
        }
    }

    /**
     * Starts the picker for RC_ADD_COLOR_TO_PALETTE. [index] is sent as the "item" extra; callers
     * pass either itemId or the color being edited. The brand kit context is sent as the ordinal
     * of the company or user editor context.
     */
    fun openColorPicker(index: Int) {
        activity?.let {
            AnkoInternals.createIntent(
                it,
                ColorPickerActivity::class.java,
                "argShowBrandKitAndAddToRecent" to false,
                "item" to index,
                "argDisableNoColorOption" to true,
                "argBrandKitContext" to (if (brandKitContext.isCompany) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )
        }?.let {
            startActivityForResult(it, RC_ADD_COLOR_TO_PALETTE)
        }
    }

    private fun onAddPaletteClick() {
        if (!checkSelectionMode())
            return
        if (brandKitContext.getBrandKitPalettes() != null)
            addPalette()
        else {
            // The dialog is shown once palettes have been fetched
            addPaletteAfterFetch = true
            // With refresh false, fetchItems takes the palette fetch path, which opens the dialog
            // when it ends.
            fetchItems(false)
        }
    }

    /**
     * Asks for a palette name, and an empty name returns a message id instead. The new palette's
     * order is one more than that of the first listed palette (or 1 when the list is empty); it is
     * marked default when palettes are not loaded. On success the palette is put first in the
     * palette list, its heading row is inserted, and the picker opens for its first color.
     */
    private fun addPalette() {
        showEditTextDialogRes(R.string.add_new_palette, R.string.name) { name ->
            if (name.isNotEmpty()) {
                val palette = BrandKitPalette()

                if (brandKitContext.getBrandKitPalettes() != null) {
                    val previous = brandKitContext.getBrandKitPalettes()!!.firstOrNull()
                    palette.order = (previous?.order ?: 0) + 1
                } else
                    palette.isDefault = true

                palette.name = name
                setLoading(true)
                Analytics.onEvent("Add library palette", true, true)

                FirestarterK<JSONObject>(
                    url = BrandKitAssetType.PALETTE.buildEndpoint(brandKitContext.isCompany),
                    body = palette.toJson().toRequestBody(),
                    server = ServerConfig.apiUrl()
                ) {
                    val result = it.result

                    if (result != null) {
                        val created = BrandKitPalette(result)
                        brandKitContext.getBrandKitPalettes()?.add(0, created)

                        val section = BrandKitColor("SECTION")
                        section.name = name
                        // Links the heading to the id the server gave the palette.
                        section.paletteId = created.paletteId

                        // New palettes go above the existing ones
                        val firstSectionIndex = items.indexOfFirst { item -> item.type == "SECTION" }
                        add(if (firstSectionIndex < 0) items.size else firstSectionIndex, section)
                        scrollToPosition(toAdapterPosition(items.indexOf(section)), null)

                        pendingColor = null
                        // The next picked color goes into the new palette.
                        targetPalette = created
                        openColorPicker(itemId)
                    } else
                        showError(true)

                    onLoadingFinished()
                }

                null
            } else
                R.string.must_not_be_empty
        }
    }

    /**
     * Before the base setItems runs, turns the linked palette into a pending scroll position. A
     * palette with id 0 or below is dropped; any other stays waiting until the items contain
     * palette rows.
     */
    override fun setItems(items: Collection<BrandKitColor>?) {
        initialPalette?.let { paletteFromLink ->
            if (paletteFromLink.id <= 0L)
                initialPalette = null
            else if (!items.isNullOrEmpty() && items.any { it.paletteId > 0L }) {
                // Only scroll once palettes are part of the items
                val index = items.indexOfFirst { it.paletteId == paletteFromLink.id && it.type != "SECTION" }

                pendingScrollPosition = toAdapterPosition(index)

                initialPalette = null
            }
        }

        super.setItems(items)

        // While a palette add, a held color or a linked palette is still waiting, the list scrolls
        // to its last row once the items are set.
        if (addPaletteAfterFetch || scrollToPalette != null || initialPalette != null) {
            lifecycleScope.launchOnMain {
                scrollToPosition(toAdapterPosition(this@BrandKitColors.items.lastIndex), null)
            }
        }
    }

    /**
     * A picked color and its palette, held from cmdAddColorToBrandKit until palette rows are
     * shown; fetchItems uses it and clears it.
     */
    var scrollToPalette: Pair<Int, BrandKitPalette>? = null

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddColorToBrandKit" -> {
                // Without a palette payload the color is added as a loose one, after scrolling to
                // the top.
                val palette = (event.payload as? BrandKitPalette)

                pendingColor = null
                targetPalette = palette

                val currentItems = items
                val itemValue = event.value

                // Without any palettes shown yet, remember the palette and color until they are
                if (palette != null && (isEmpty() || currentItems.isEmpty() || currentItems.none { it.paletteId > 0L })) {
                    scrollToPalette = itemValue to palette
                    scrollToPosition(toAdapterPosition(currentItems.lastIndex), null)
                    return
                }

                if (palette != null) {
                    // Scrolls to the palette's heading before the color is added.
                    val index = currentItems.indexOfFirst { it.paletteId == palette.id && it.type == "SECTION" }
                    scrollToPosition(toAdapterPosition(index), null)
                } else
                    scrollToPosition(0, null)

                addColor(itemValue)
            }
            else -> super.onEventMainThread(event)
        }
    }

    /**
     * Heading row of a palette, with a button that adds a color to it.
     */
    inner class PaletteViewHolder(v: View) : SectionViewHolder(v) {
        val addButton: View = v.findViewById(R.id.bAdd)

        init {
            setOnPositionClickListener(addButton) {
                // The palette is looked up from the row position at click time; clicks are ignored
                // until the list has loaded.
                if (checkSelectionMode() && isLoaded) {
                    pendingColor = null
                    targetPalette = findPalette(items[it])
                    openColorPicker(this@BrandKitColors.itemId)
                }
            }
            // Starts hidden; bind decides whether it is shown.
            addButton.visibility = View.INVISIBLE
        }

        override fun bind(position: Int, item: BrandKitColor) {
            super.bind(position, item)

            val palette = findPalette(item)
            if (palette != null)
                brandKit.colorList.button.addToPalette.set(addButton, palette.name)
            else
                brandKit.colorList.button.add.set(addButton)

            // Shown only to managers, for a palette with fewer than 6 colors: 5 colors shows the
            // button, 6 hides it.
            val shouldEnable = canManage && palette != null && palette.colors?.let { it.size < 6 } == true
            addButton.visibility = if (shouldEnable) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class AddPaletteViewHolder(v: View) : AddButtonViewHolder(v) {
        init {
            v.findViewById<View>(R.id.bAddPalette).run {
                brandKit.colorList.button.addPalette.set(this)

                setOnClickListener {
                    onAddPaletteClick()
                }
            }
        }
    }

    /**
     * A single color circle, filled with the item's color.
     */
    inner class CircleViewHolder(v: View) : ItemHolder(v) {
        val cardView: CardView = v.findViewById(R.id.cvCircle)

        override fun bind(position: Int, item: BrandKitColor) {
            cardView.setCardBackgroundColor(item.color)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_ADD_COLOR_TO_PALETTE && resultCode == Activity.RESULT_OK)
            // A missing extra or null data gives 0.
            addColor(data?.getIntExtra("item", 0) ?: 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            // Read only on first creation, so a restored screen does not scroll to the linked
            // palette again.
            initialPalette = arguments?.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        }

        // Managing also requires editor or manager rights in this brand kit.
        canManage = canManage && (brandKitContext.isEditor || brandKitContext.isManager)
        itemId = arguments?.getInt("item") ?: 0
    }

    companion object {
        /**
         * Request code that onActivityResult checks for picked colors.
         */
        private const val RC_ADD_COLOR_TO_PALETTE = 9103
    }
}

/** Gives the colour element the (opaque) colour [opaqueColor]; its hex value follows. */
private fun BrandKitColor.paint(opaqueColor: Int) {
    color = opaqueColor
}

/** The size of the display in pixels (as the page list's screenSize). */
private val BrandKitColors.screenSize: android.graphics.Point
    get() = resources.displayMetrics.let { android.graphics.Point(it.widthPixels, it.heightPixels) }

/** A palette's id, under the name its colours link to it by (BrandKitColor.paletteId). */
private val BrandKitPalette.paletteId: Long get() = id
