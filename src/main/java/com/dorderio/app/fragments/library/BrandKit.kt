/*
 * Shows the brand kit's fonts in a sectioned, searchable grid, loads each family's typeface
 * asynchronously, and lets a row expand to list its ttf styles. The list is filled only after the
 * repository's supported-font fetch succeeds. Uploaded files and picked font families arrive as
 * events, go through Fonts.addFont, and are then merged into the list. The set of selected fonts
 * doubles as the expanded state and is emptied whenever the items are reset. A per-id view cache
 * backs the lookups for the upload progress overlay and is emptied by clearViewCache.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.create.matchesQuery
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.setBrandKitSections
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.formatVariant
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.parseFontFileName
import com.dorderio.app.utilities.styleSeparatorRegex
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.canUpdateUi
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toast
import com.dorderio.core.view.ActionPopupMenu
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs as withArguments
import org.json.JSONObject
import kotlin.math.max

class BrandKit : BrandKitElementsWithPlaceholders<BrandKitFont>() {

    /**
     * Maps view ids to views found under the fragment's root view; entries stay until
     * clearViewCache empties the map.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override val screen = Screen.BRAND_KIT
    override val pickingFlows = mutableListOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

    /**
     * Binds one font family row; its expanded extension property reads and writes the fragment's
     * selectedItems.
     */
    inner class ViewHolder(v: View) : ElementViewHolder(v) {
        val progressBar: View = v.findViewById(R.id.progressBar)
        val fontFamilyView: TextView = v.findViewById(R.id.tvFontFamily)
        val stylesContainer: ViewGroup = v.findViewById(R.id.llStyles)

        override fun setInputEnabled(z: Boolean) {
        }

        override fun bind(i: Int, item: BrandKitFont) {
            super.bind(i, item)

            val font = item

            // singleOrNull yields null when a font has zero or several ttf sources, so only
            // single-style families get a style suffix; separator regex matches in the formatted
            // variant become spaces.
            val variant = font.sources.singleOrNull { it.type == "ttf" }?.variant?.let {
                styleSeparatorRegex.replace(formatVariant(it), " ")
            }
            // The formatted "regular" variant is what this row passes to loadTypeface, whatever
            // the single ttf variant is.
            val filename = formatVariant(font.findVariant("regular"))

            var familyName = font.family
            // A lone "Regular" style is left off, so "Lato" stays "Lato", while a single "Bold"
            // source turns it into "Lato Bold".
            if (variant != null && variant != "Regular")
                familyName = "${font.family} $variant"

            fontFamilyView.text = familyName
            // The old typeface is cleared and the spinner shown before the async load, so a
            // recycled holder never shows the previous family's face while loading.
            fontFamilyView.typeface = null
            progressBar.visibility = View.VISIBLE

            // If the fragment has no activity, bind returns here and the spinner stays visible;
            // the font is wrapped in a one-element list so buildFontItems can be reused.
            Fonts.loadTypeface(this@BrandKit.activity ?: return, brandKitContext.buildFontItems(mutableListOf(font)).first(), filename) { typeFace ->
                if (dataPosition == i) {
                    progressBar.visibility = View.INVISIBLE
                    fontFamilyView.typeface = typeFace
                }
            }

            // Reapplying the state rebuilds or clears the styles container for whatever font this
            // recycled holder now shows.
            font.expanded = font in selectedItems
        }

        /** Shows or hides the list of styles below the font family. */
        var BrandKitFont.expanded: Boolean
            get() = this in selectedItems
            set(z) {
                // selectedItems is a set, so marking an already expanded font again adds no
                // duplicate.
                if (z)
                    selectedItems += this
                else
                    selectedItems -= this

                // Clearing first means that neither collapsing nor rebinding stacks old style rows
                // on top of new ones.
                stylesContainer.removeAllViews()

                if (z) {
                    // With no valid holder position the selection change is kept but no style rows
                    // are built.
                    val position = validPosition ?: return
                    items[position].let { font ->
                        font.sources.forEach {
                            // Only ttf sources get a row; each row shows the family name drawn in
                            // that style, labelled with the style text.
                            if (it.type == "ttf") {
                                val variant = formatVariant(it.variant)
                                val style = styleSeparatorRegex.replace(variant, " ")
                                val view = inflateInto(stylesContainer, R.layout.font_style, false)
                                val progressBar = view.findViewById<View>(R.id.progressBar)!!
                                val tvFontFamily = view.findViewById<View>(R.id.tvFontFamily) as TextView
                                tvFontFamily.text = font.family
                                tvFontFamily.typeface = null
                                view.findViewById<View>(R.id.tvStyle).run { this as TextView }.text = style

                                // This return exits the whole setter, so with no activity the
                                // current row and any later sources are not added.
                                Fonts.loadTypeface(this@BrandKit.activity ?: return, brandKitContext.buildFontItems(mutableListOf(font)).first(), style) { typeFace ->
                                    if (dataPosition == position) {
                                        progressBar.visibility = View.INVISIBLE
                                        tvFontFamily.typeface = typeFace
                                    }
                                }

                                stylesContainer.addView(view)
                            }
                        }
                    }
                }
            }
    }

    private val selectedItems = mutableSetOf<BrandKitFont>()

    /**
     * Toggles a font's expansion only when its holder is currently on screen; otherwise
     * selectedItems is left unchanged.
     */
    fun refreshItemSelection(item: BrandKitFont) {
        item.let { font ->
            // Toggles the expanded state of the font's styles
            if (canUpdateUi()) {
                val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(font))) as? ViewHolder
                holder?.apply { font.expanded = font !in selectedItems }
            }
        }
    }

    override val spanCount: Int
        get() = max(1, fullDisplaySize.x / 240)

    override fun saveItems(id: Long, list: ArrayList<BrandKitFont>) {
        // The id is ignored; the whole list replaces the context's brand kit fonts.
        brandKitContext.setBrandKitFonts(list)
    }

    override fun fetchItems(refresh: Boolean) {
        lifecycleScope.launchOnMain {
            // The supported-font fetch always runs first; on a refresh the stored last-updated
            // time is reset to 0 whether or not that fetch succeeded.
            val success = repository.fetchSupportedFonts(ServerConfig.fontsCompanyId, false)
            if (refresh)
                getRecyclerStateForKey(dataKey).setLastUpdated(0L)
            if (success)
                super.fetchItems(refresh)
            else {
                // On failure the refresh indicator ends, and the toast appears only while the
                // screen is visible, its second line chosen by connectivity.
                refreshFinished()
                if (userVisible)
                    toast(resourceString(R.string.could_not_access_google_fonts) + "\n" + resourceString(if (isOnline(activity))
                            R.string.please_try_again_soon else R.string.please_check_your_connection))
            }
        }
    }

    /**
     * Copies by serializing to JSON and parsing that back into a new BrandKitFont.
     */
    override fun cloneItem(item: BrandKitFont) = BrandKitFont(item.toJson())

    override fun showItemMenu(i: Int, v: View) {
        val font = items[i]
        val activity = activity ?: return
        ActionPopupMenu(activity, v, Gravity.END).apply {
            setItemTitles(R.id.delete to R.string.remove)
            inflate(R.menu.brand_kit_font)
            brandKit.button.remove.set(menu.findItem(R.id.delete))
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.delete -> {
                        // Goes through the overridden remove below, which also unmarks the
                        // matching Google font and rebuilds the sections.
                        remove(font)
                        true
                    }
                    else -> false
                }
            }
            show()
        }
    }

    override fun shouldFetchFonts(): Boolean {
        // Logged-in users never fetch here; otherwise a fetch is needed when the font cache is
        // empty or the brand kit has no font list, else the base class decides.
        return if (isNotLoggedIn) {
            val requiresFetch = Fonts.fonts.isEmpty() || brandKitContext.brandKitFonts == null
            requiresFetch || super.shouldFetchFonts()
        } else
            false
    }

    override fun onItemMenuClick(i: Int, v: View) {
        // Users who cannot manage the brand kit get no menu.
        if (canManage)
            showItemMenu(i, v)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        brandKit.fontList.set(recyclerView)
    }

    override fun showsAddButton() = false

    override fun createPlaceholder(displayName: String): BrandKitFont {
        // A placeholder carries only the display name, with an empty first argument.
        return BrandKitFont("", displayName)
    }

    override fun parseItem(joItem: JSONObject): BrandKitFont {
        return BrandKitFont(joItem)
    }

    override fun setItems(collection: Collection<BrandKitFont>?) {
        // The expanded set is emptied because the new list may no longer contain the old fonts.
        selectedItems.clear()
        super.setItems(collection?.filter { font ->
            !font.embeddedFont && !font.systemFont && (searchQuery.isEmpty() || font.family.matchesQuery(searchQuery) || font.sources.any {
                it.type == "ttf" && styleSeparatorRegex.replace(formatVariant(it.variant), " ").matchesQuery(searchQuery)
            })
        })
    }

    override fun getItemsForFolder(l: Long): MutableList<BrandKitFont>? {
        // The folder id is ignored; null comes back when the list is missing or not a MutableList.
        return brandKitContext.brandKitFonts as? MutableList<BrandKitFont>
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> if (event.payload == BrandKitAssetType.FONT) refresh()
            "cmdFileUploadProgress" -> {
                // Shows the overlay; progress falls back to 0 and indeterminate to false when the
                // payload is not a ConversionStatus.
                activity?.takeUnless { it.isFinishing }?.let {
                    (findViewByIdCached(ViewIds.flProgress) as FrameLayout?)?.visibility = View.VISIBLE
                    (findViewByIdCached(ViewIds.progressBarUpload) as ProgressBar?)?.progress =
                            (event.payload as? ConversionStatus)?.progress ?: 0
                    (findViewByIdCached(ViewIds.progressBarUpload) as ProgressBar?)?.isIndeterminate =
                            (event.payload as? ConversionStatus)?.indeterminate == true
                }
            }
            "cmdFileUploaded" -> {
                activity?.takeUnless { it.isFinishing }?.takeIf { canUpdateUi() }?.let {
                    (findViewByIdCached(ViewIds.flProgress) as FrameLayout?)?.visibility = View.GONE
                    // The extra field is parsed into a family and style pair, the text field is
                    // the file, and uploaded is true.
                    parseFontFileName(event.extra!!).let {
                        addFontToBrandKit(event.text!!, it.first, it.second, true)
                    }
                }
            }
            "cmdFontSelected" -> {
                activity?.takeUnless { it.isFinishing }?.takeIf { canUpdateUi() }?.let {
                    (event.payload as? GoogleFontFamily)?.let { fontFamily ->
                        addFontToBrandKit(fontFamily.files.values.first(), fontFamily.family, fontFamily.variants().keys.first(), false)
                    }
                }
            }
            "cmdFileUploadFail" -> {
                activity?.takeUnless { it.isFinishing }?.let {
                    (findViewByIdCached(ViewIds.flProgress) as FrameLayout?)?.visibility = View.GONE
                }
            }
        }
    }

    fun addFontToBrandKit(file: String, family: String, variant: String, uploaded: Boolean) {
        // Nothing is added while the brand kit font list is null; the progress frame is not shown
        // in that case.
        val activity = activity
        // Nothing is added while the activity is gone, either.
        if (activity != null && brandKitContext.brandKitFonts != null) {
            (findViewByIdCached(ViewIds.flProgress) as FrameLayout?)?.visibility = View.VISIBLE
            (findViewByIdCached(ViewIds.progressBarUpload) as ProgressBar?)?.isIndeterminate = true
            Fonts.addFont(activity, brandKitContext, file, family, variant, uploaded) { result ->
                if (result != null) {
                    // Rows with the returned family are updated in place; if none exists, an empty
                    // list triggers a full refresh, otherwise the font is inserted at the top.
                    items.filter { it.family == result.family }.let {
                        if (it.isNotEmpty())
                            it.forEach { updateItem(it) }
                        else {
                            if (isEmpty())
                                refresh()
                            else
                                add(0, result)
                        }
                    }
                }
                (findViewByIdCached(ViewIds.flProgress) as FrameLayout?)?.visibility = View.GONE
            }
        }
    }

    override fun remove(item: BrandKitFont): BrandKitFont? {
        // The Google font is unmarked for this context before removal, even if the removal then
        // returns null.
        Fonts.googleFonts.find { it.family == item.family }?.setAddedTo(brandKitContext, false)
        val font = remove(item, true)
        if (font != null && brandKitContext.brandKitFonts != null) {
            // Sections are rebuilt from the remaining fonts only when something was removed.
            brandKitContext.setBrandKitSections(brandKitContext.buildFontItems(brandKitContext.brandKitFonts!!))
        }
        return font
    }

    override val sectionCount: Int get() {
        // A search collapses everything into one section; the company flow shows two and the other
        // flows three.
        return when {
            !isQueryEmpty() -> 1
            isInCompanyFlow -> 2
            else -> 3
        }
    }

    override fun getItemSpan(i: Int): Int {
        // With a query every index gets -2; otherwise index 0, and also index 1 outside the
        // company flow, get their own values and the rest get -2.
        if (sectionCount == 1) {
            return -2
        } else {
            if (isInCompanyFlow)
                return if (i == 0) 23 else -2
            else
                return if (i == 0) 22 else if (i == 1) 23 else -2
        }
    }

    override fun getItemLayoutId(i: Int): Int {
        // -2 is the section layout, 0 a font family row and 1 the add-font row; other types fall
        // through to the base class.
        return when (i) {
            -2 -> R.layout.item_brand_kit_section_fonts
            0 -> R.layout.item_brand_kit_font_family
            1 -> R.layout.item_brand_kit_font_add
            else -> super.getItemLayoutId(i)
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findViewByIdCached(id: Int): View? {
        // Only found views are cached; a miss, or a missing root view, returns null without
        // caching, so the lookup is tried again next time.
        if (!viewCache.containsKey(id)) viewCache[id] = view?.findViewById(id) ?: return null
        return viewCache[id]
    }

    fun isQueryEmpty(): Boolean {
        return searchQuery.isEmpty()
    }

    override fun openAddFlow(type: String, elementType: BrandKitAssetType) {
        // type and elementType are unused; the font sources dialog receives the brand kit context
        // as its ordinal.
        val activity = toolbarActivity ?: return
        val fragment = DialogScreen.FONT_SOURCES.create()
        fragment.withArguments("argBrandKitContext" to brandKitContext.ordinal)
        activity.showDialogFragment(fragment, false)
    }

    override fun createViewHolder(i: Int, v: View): RecyclerViewHolder<BrandKitFont> {
        // Section rows use the add-button holder titled with the fonts string, and type 0 uses the
        // font row holder.
        return when (i) {
            -2 -> AddButtonViewHolder(v, resourceString(R.string.fonts))
            0 -> ViewHolder(v)
            else -> super.createViewHolder(i, v)
        }
    }

    override fun onPause() {
        // Stops the Fonts request thread before the base pause; requireActivity throws if the
        // fragment is detached.
        Fonts.quitRequestThread(requireActivity())
        super.onPause()
    }

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.FONT

    fun showsHeader() = true

    /**
     * The header is always shown.
     */
    override val hasHeader get() = showsHeader()
}
