/*
 * Shows a pickable set of colors for one editor element and reports the choice by posting a
 * "cmdColorSelected" event. getCache builds the items from the fixed options, recent colors,
 * design and image colors, brand kit colors and palettes, and default colors. It builds them one
 * way for the collapsed single row and another for the expanded grid with sections.
 * refreshFromNetwork starts the brand kit fetches and asks for design colors with
 * "cmdRequestColors". showColorsIfReady rebuilds the list only once all six inputs are in,
 * whichever arrives last. The custom entry and the section "more" buttons open
 * ColorPickerActivity, whose result comes back through onActivityResult.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FixedRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.editor.ColorsType.*
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.setDrawableBackgroundColorOrDefault as paintColorCircle
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.core.base.attr
import com.dorderio.core.base.color
import com.dorderio.core.base.dimensionPixelSize
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.drawable
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.fragmentSurfaceColor
import com.dorderio.core.base.luminance
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.resString
import com.dorderio.core.base.runAfter
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.argumentBundle
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.backgroundContext
import com.dorderio.core.util.isFragmentAlive
import com.dorderio.core.util.lowercaseKey
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.showViewToast
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.uiContext
import com.dorderio.core.view.ThemedPopupMenu
import com.dorderio.presentations.R
import com.google.android.material.appbar.AppBarLayout

import java.lang.ref.WeakReference
import java.util.ArrayList

import kotlin.math.abs

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.CirclePlacer

/**
 * Items are AvailableColor entries, and the base class is given the view types, spans and cache
 * that the overrides below define.
 */
open class PullOutColorPicker : LockableRecyclerScreenFragment<PullOutColorPicker.AvailableColor>() {

    /**
     * One list entry. Section headers and the NONE and CUSTOM entries use color 0 as a
     * placeholder, and their role is read from isSectionHeader and type.
     */
    class AvailableColor(
        @ColorInt val color: Int,
        val type: ColorsType,
        val name: String? = null,
        val palette: BrandKitPalette? = null,
        val isSectionHeader: Boolean = false
    ) {
        /**
         * Equality and hash use only the color, so the many "filterNotTo { it in list }" steps in
         * getCache drop a color already present even when its type, name or palette differ.
         * Section headers all carry color 0 and so compare equal to each other and to the NONE and
         * CUSTOM entries.
         */
        override fun equals(other: Any?) = other is AvailableColor && color == other.color
        /**
         * Returns the raw color int so that hash-based collections agree with equals.
         */
        override fun hashCode() = color
        override fun toString() = "AvailableColor(color=$color, type=$type, name=$name, palette=$palette, section=$isSectionHeader)"
    }

    final override val screen: Screen = Screen.PULL_OUT_COLOR_PICKER
    val userContext = BrandKitContext.EDITOR_USER_ASSETS
    /**
     * Null outside the company flow. A null context leaves out every company section, and
     * refreshFromNetwork treats company data as already loaded.
     */
    val companyContext = if (isInCompanyFlow) BrandKitContext.EDITOR_COMPANY_ASSETS else null

    /**
     * Sent back to ColorPickerActivity as "item" so the result can be tied to the edited element.
     */
    var itemIndex: Int = DEFAULT_INDEX
    var allowNoColor = false
    /**
     * When non-null, getCache lists only these parsed colors, plus NONE if allowed, and leaves out
     * the CUSTOM entry.
     */
    var options: Array<String>? = null
    /**
     * Set by refreshFromNetwork and read by showColorsIfReady. Each flag means that source is
     * cached or its fetch has returned.
     */
    private var companyColorsLoaded = false
    private var userColorsLoaded = false
    private var companyPalettesLoaded = false
    private var userPalettesLoaded = false
    /**
     * Null means the "cmdShowColors" reply has not arrived yet. An empty list means it arrived
     * with no colors.
     */
    private var designColors: List<Int>? = null
    private var extractedColors: List<Int>? = null

    /**
     * Reads the fragment arguments into the fields above. It runs from onCreate and again after
     * "cmdSilentUpdate" merges new arguments into the bundle.
     */
    protected fun loadArguments() {
        argumentBundle().apply {
            itemIndex = getInt("item")
            val type = ElementType.values()[getInt("argElementType")]

            // Text stickers never get "no color". Outside the company flow, or for any element
            // other than a background, it is allowed. A company-flow background needs
            // "argRestrictions" with a "background" object whose basic.image is not false.
            // {"background":{"basic":{"image":false}}} gives false, {"background":{}} gives true,
            // and a missing "background" key gives false.
            allowNoColor =
                type != ElementType.textSticker && (!isInCompanyFlow || type != ElementType.background ||
                        containsKey("argRestrictions") && JSONObject(getString("argRestrictions")!!)
                            .optJSONObject(ElementType.background.nameLowercase)
                            ?.let { restrictions ->
                                restrictions.optJSONObject("basic")?.optBoolean("image", true) != false
                            } == true)

            options = getStringArray("argOptions")
        }
    }

    /**
     * Layout per view type. The numbers must match getItemViewType and createViewHolder: 1 section
     * header, 2 no color, 3 custom, 4 multi-color palette, and 0 a single color.
     */
    final override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        1 -> R.layout.item_color_section
        2 -> R.layout.item_color_none
        3 -> R.layout.item_color_custom
        4 -> R.layout.item_color_palette
        else -> R.layout.item_color
    }

    /**
     * Header row with a title and a "more" button. The button opens ColorPickerActivity for that
     * header's section.
     */
    inner class SectionViewHolder(v: View) : BaseItemHolder(v) {
        val titleView: TextView = v.findViewById(R.id.tvName)
        val moreButton: View = v.findViewById(R.id.bMore)

        init {
            setUpSectionView(v)
            // The listener receives the adapter position at click time, so the header is looked up
            // from the current items.
            setOnPositionClickListener(moreButton) { pos ->
                openColorPicker(items[pos])
            }
            moreButton.setOnLongClickListener(TooltipLongClickListener(R.string.more_options, moreButton))
        }

        override fun bind(index: Int, item: AvailableColor) {
            colorPicker.button.moreOptions.set(moreButton, item.type.name)
            titleView.text = item.name
            // "More" shows for user assets and recent colors. For company assets it shows only
            // with the "assets_manage" permission, and it is hidden for every other section.
            moreButton.visibility = when (item.type) {
                ColorsType.USER_ASSETS,
                ColorsType.RECENT -> View.VISIBLE
                ColorsType.COMPANY_ASSETS -> if (hasPermission("assets_manage")) View.VISIBLE else View.GONE
                else -> View.GONE
            }
        }
    }

    /**
     * Shared by the NONE and CUSTOM entries. Only the test key differs by type. Types with no key
     * clear any key left over from a recycled view.
     */
    inner class ButtonViewHolder(v: View) : BaseItemHolder(v) {
        override fun bind(index: Int, item: AvailableColor) {
            when (item.type) {
                ColorsType.NONE -> colorPicker.button.noColor
                ColorsType.CUSTOM -> colorPicker.button.colorWheel
                ColorsType.USER_ASSETS -> colorPicker.button.addToBrandKit
                ColorsType.COMPANY_ASSETS -> colorPicker.button.addToCompanyAssets
                else -> null
            }?.set(itemView) ?: itemView.resetTestKey()
        }
    }

    /**
     * Paints the circle with the entry's color, alpha included.
     */
    open inner class ColorViewHolder(v: View) : BaseItemHolder(v) {
        val cardView: CardView = v.findViewById(R.id.cvCircle)

        override fun bind(index: Int, item: AvailableColor) {
            cardView.setCardBackgroundColor(item.color)
        }
    }

    /**
     * Used only while collapsed for palettes of more than one color. It shows the first color with
     * a palette icon, and a click opens the palette's color menu.
     */
    inner class PaletteViewHolder(v: View) : ColorViewHolder(v) {
        val paletteIcon: ImageView = v.findViewById(R.id.ivPalette)

        override fun bind(index: Int, item: AvailableColor) {
            super.bind(index, item)
            // Drops alpha so the icon contrast is judged on the opaque color. For example,
            // 0x80FFFFFF becomes pure white and gets a black icon.
            val rgb = Color.rgb(Color.red(item.color), Color.green(item.color), Color.blue(item.color))
            CirclePlacer.setImageRes(paletteIcon, R.drawable.ic_palette_24dp)
            paletteIcon.setImageTint(
                if (abs(rgb.luminance - Color.WHITE.luminance) < 0.1)
                    Color.BLACK
                else
                    Color.WHITE
            )
        }
    }

    /**
     * Types 2 and 3 share ButtonViewHolder, and any unknown type falls back to a plain color
     * holder.
     */
    final override fun createViewHolder(viewType: Int, v: View) = when (viewType) {
        1 -> SectionViewHolder(v)
        2, 3 -> ButtonViewHolder(v)
        4 -> PaletteViewHolder(v)
        else -> ColorViewHolder(v)
    }

    val editorBarSize by lazy { dimensionPixelSize(R.dimen.editor_bar_size) }
    /**
     * One cell: the circle diameter plus a margin on each side.
     */
    val colorItemSize by lazy { dimensionPixelSize(R.dimen.color_circle_diameter) + dimensionPixelSize(R.dimen.color_circle_margin) * 2 }

    /**
     * Collapsed uses one span. Otherwise it is the usable width over the cell size, using integer
     * division. The 24dp is the 12dp side padding set in onScreenCreated, and landscape also
     * subtracts two editor bars. At density 3, a width of 1080px and a cell of 150px give (1080 -
     * 72) / 150 = 6 columns.
     */
    final override val spanCount get() =
        if (isCollapsed) 1
        else (displaySize.x - 24f.dpAsPx.toInt() - if (isLandscape) editorBarSize * 2 else 0) / colorItemSize

    final override fun getLayoutRes() = R.layout.fragment_pull_out_color_picker

    final override fun headerView(): View? = findViewByIdCached(R.id.vShadow)

    final override fun isPaginationAllowed() = false

    final override val emptyViewEnabled get() = true

    final override fun canNavigateBack() = false

    /**
     * Order matters: header first, then NONE, then CUSTOM. A palette cell is used only when
     * collapsed and the palette has more than one color, so a one-color palette stays type 0.
     */
    final override fun getItemViewType(i: Int) = when {
        items[i].isSectionHeader -> 1
        items[i].type == ColorsType.NONE -> 2
        items[i].type == ColorsType.CUSTOM -> 3
        isCollapsed && items[i].palette?.colors?.size ?: 0 > 1 -> 4
        else -> 0
    }

    private var scrollThreshold = 0

    /**
     * Converts -16dp to pixels once and caches it, with 0 meaning "not computed yet".
     */
    private fun getScrollThreshold(): Int {
        if (scrollThreshold == 0)
            scrollThreshold = (-16f).dpAsPx.toInt()
        return scrollThreshold
    }

    protected var verticalOffset: Int = 0

    /**
     * True while the offset is between 0 and -16dp. At density 3 the threshold is -48px, so -30
     * counts as collapsed and -60 does not.
     */
    private val isCollapsed get() = verticalOffset >= getScrollThreshold()

    val isToolbarPinned get() = false

    /**
     * Acts only when the offset crosses the threshold. It then rebuilds the layout manager for the
     * new span count and orientation, and rebinds the leading items.
     */
    final override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Must be read before the new offset is stored, since isCollapsed derives from
        // verticalOffset.
        val wasCollapsed = isCollapsed
        this.verticalOffset = verticalOffset

        if (isFragmentAlive() && (if (wasCollapsed) verticalOffset < getScrollThreshold() else verticalOffset >= getScrollThreshold())) {
            recreateLayoutManager()

            // A weak reference lets the delayed callback below run without keeping the view
            // strongly held.
            val rv = if (isFragmentAlive()) WeakReference(recyclerView as FixedRecyclerView) else null
            // Layout requests are held off while the leading items are rebound. For example, with
            // "no color" allowed and no options, items 0 to 2 are notified.
            rv?.get()?.forceIsLayoutRequestedFalse = true
            // Refresh the leading "no color" and "custom" items
            notifyItemRangeChanged(0, 1 + (if (allowNoColor) 1 else 0) + (if (options == null) 1 else 0))

            // After 10ms the flag is cleared and one layout is requested for the new state.
            runAfter(10L) {
                rv?.get()?.forceIsLayoutRequestedFalse = false
                rv?.get()?.requestLayout()
                rv?.clear()
            }
        }
    }

    final override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // The 12dp side padding here is the 24dp that spanCount subtracts.
        recyclerView.setPadding(12f.dpAsPx.toInt(), 0, 12f.dpAsPx.toInt(), 8f.dpAsPx.toInt())

        // Uses the theme's colorPrimary, falling back to the primary color resource.
        recyclerView.setBackgroundColor(attr(activity, R.attr.colorPrimary, color(R.color.primary, activity)))

        setGridSpacingDimensions(4, 20)
    }

    final override fun isSection(item: AvailableColor) = item.isSectionHeader

    /**
     * Long press shows a label. NONE shows "remove", CUSTOM shows "custom", a named color shows
     * its name, and any other entry shows its hex.
     */
    final override fun onItemLongClick(position: Int, v: View) {
        val t = items[position].run {
            when {
                type == ColorsType.NONE -> resString(R.string.remove)
                type == ColorsType.CUSTOM -> resString(R.string.custom)
                !name.isNullOrEmpty() -> name
                else -> color.formatColorHex()
            }
        }

        v.showViewToast(t)
    }

    /**
     * Empty while the first load runs, or when no source exists at all. That means no options, no
     * design or image colors, and either the library is locked or all four brand kit lookups are
     * null. An empty list still counts as present.
     */
    final override fun isEmpty(): Boolean {
        with (this) {
            return isLoadingInitial || options == null && designColors == null && extractedColors == null &&
                    (!isLibraryUnlocked || getBrandKitList(userContext) == null && getBrandKitPalettes(userContext) == null &&
                            companyContext?.let { getBrandKitList(it) } == null && companyContext?.let { getBrandKitPalettes(it) } == null)
        }
    }

    /**
     * Type -1 gets a width of 2 when "no color" is allowed. Every other type wraps its content.
     */
    final override fun itemWidth(viewType: Int) =
        if (allowNoColor && viewType == -1) 2 else ViewGroup.LayoutParams.WRAP_CONTENT

    final override fun getMenuRes() = 0

    /**
     * Takes the activity's current offset so isCollapsed matches the real toolbar state before the
     * list is laid out.
     */
    final override fun onSetupToolbar() {
        super.onSetupToolbar()

        verticalOffset = toolbarActivity?.verticalOffset ?: verticalOffset
        val isCollapsed = isCollapsed
        swipeRefreshLayout?.isEnabled = !isCollapsed

        // A collapsed picker is a single horizontal row, and pull to refresh is disabled there.
        if (isCollapsed)
            (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * Builds the items in one of three ways: fixed options, the collapsed row, or the expanded
     * sections. NONE and CUSTOM are then put in front.
     */
    final override fun getCache(): List<AvailableColor> {
        val list = ArrayList<AvailableColor>()

        // Unparseable hex strings are dropped, and duplicates are kept.
        if (options != null) {
            options?.mapNotNull { hex ->
                parseColorOrNull(6, hex)?.let {
                    AvailableColor(it, OPTIONS)
                }
            }?.let(list::addAll)
        } else if (isCollapsed) {
            // Only palettes that hold colors. An empty list is used when there are none.
            val userColors = getBrandKitPalettes(userContext)?.filterTo(ArrayList<BrandKitPalette>()) {
                it.colors.isNotEmpty()
            } ?: arrayListOf()

            // Stays null without a company context or without cached company palettes.
            val companyColors = companyContext?.let { getBrandKitPalettes(it) }?.filterTo(ArrayList<BrandKitPalette>()) {
                it.colors.isNotEmpty()
            }

            // The built-in palettes are put first unless the user has no palettes and the company
            // list is present but empty. For example, user empty with company null still adds the
            // user palette.
            if (userColors.isNotEmpty() || companyColors == null || companyColors.isNotEmpty()) {
                userContext.createPalette()?.let { userColors.add(0, it) }
                companyContext?.createPalette()?.let { companyColors?.add(0, it) }
            }

            val recent = recentColors

            // The three most recent colors lead the row.
            recent.asSequence().take(3).forEach {
                list.add(AvailableColor(it, RECENT))
            }

            // One cell per palette, showing its first color. A multi-color palette uses the
            // palette name, and a one-color palette uses that color's name.
            if (userColors.isNotEmpty())
                userColors.filter { it.colors.isNotEmpty() }.mapTo(list) { p ->
                    AvailableColor(p.colors.first().color, USER_ASSETS, if (p.colors.size > 1) p.name else p.colors.first().name, p)
                }

            if (!companyColors.isNullOrEmpty())
                companyColors.filter { it.colors.isNotEmpty() }.mapTo(list) { p ->
                    AvailableColor(p.colors.first().color, COMPANY_ASSETS, if (p.colors.size > 1) p.name else p.colors.first().name, p)
                }

            // The rest of the recent colors fill in, skipping colors already present, then the row
            // is cut to seven entries.
            recent.asSequence().map { AvailableColor(it, RECENT) }.filterNotTo(list) { it in list }
            if (list.size > 7) list.subList(7, list.size).clear()

            // With no palettes at all, single brand kit colors fill in instead. Each list gives up
            // to 10 new colors, or 5 each when both user and company lists have colors.
            if (userColors.isEmpty() && (companyColors == null || companyColors.isEmpty())) {
                var colorsPerBrandKit = 10

                if (getBrandKitList(userContext)?.isNotEmpty() == true &&
                    companyContext != null && getBrandKitList(companyContext)?.isNotEmpty() == true
                ) {
                    colorsPerBrandKit = 5
                }

                if (getBrandKitList(userContext)?.isNotEmpty() == true) {
                    getBrandKitList(userContext)!!.asSequence().map { AvailableColor(it.color, USER_ASSETS) }.filterNot { it in list }
                        .take(colorsPerBrandKit).toCollection(list)
                }
                if (companyContext != null && getBrandKitList(companyContext)?.isNotEmpty() == true) {
                    getBrandKitList(companyContext)!!.asSequence().map { AvailableColor(it.color, COMPANY_ASSETS) }.filterNot { it in list }
                        .take(colorsPerBrandKit).toCollection(list)
                }
            }

            // Design colors and then every remaining brand kit color are added, followed by recent
            // colors again.
            designColors?.asSequence()?.map { AvailableColor(it, DESIGN) }?.filterNotTo(list) { it in list }
            if (userColors.isEmpty() && (companyColors == null || companyColors.isEmpty())) {
                if (getBrandKitList(userContext)?.isNotEmpty() == true)
                    getBrandKitList(userContext)!!.asSequence().map { AvailableColor(it.color, USER_ASSETS) }.filterNotTo(list) { it in list }
                if (companyContext != null && getBrandKitList(companyContext)?.isNotEmpty() == true)
                    getBrandKitList(companyContext)!!.asSequence().map { AvailableColor(it.color, COMPANY_ASSETS) }.filterNotTo(list) { it in list }
            }
            recent.asSequence().map { AvailableColor(it, RECENT) }.filterNotTo(list) { it in list }
            // This cuts the row back to seven. If seven entries were already there after the first
            // cut, everything added since then is removed here. The image and default colors after
            // it are not capped.
            if (list.size > 7) list.subList(7, list.size).clear()
            extractedColors?.asSequence()?.map { AvailableColor(it, EXTRACTED) }?.filterNotTo(list) { it in list }
            ColorsType.defaultColors().asSequence().map { AvailableColor(it, DEFAULT) }.filterNotTo(list) { it in list }

        } else {
            // Each section is a header entry followed by its colors, with no removal of duplicates
            // across sections. The recent, design and image headers appear only when their lists
            // are non-empty.
            val recent = recentColors
            if (recent.isNotEmpty())
                list += AvailableColor(0, RECENT, resString(R.string.recently_used), null, true)
            recent.mapTo(list) { AvailableColor(it, RECENT) }
            designColors?.takeIf { it.isNotEmpty() }?.let { list += AvailableColor(0, DESIGN, resString(R.string.used_in_design), null, true) }
            designColors?.mapTo(list) { AvailableColor(it, DESIGN) }
            // The built-in palette's header is added when createPalette returns one, and the
            // single brand kit colors below it point to that palette.
            val userPalette = userContext.createPalette()
            if (userPalette != null)
                list += AvailableColor(0, USER_ASSETS, userPalette.name, userPalette, true)
            getBrandKitList(userContext)?.mapTo(list) { AvailableColor(it.color, USER_ASSETS, it.name, userPalette) }
            getBrandKitPalettes(userContext)?.forEach { p ->
                val colors = arrayListOf<AvailableColor>()
                // Empty palettes get no header, so they add nothing to the list.
                if (p.colors.isNotEmpty())
                    list += AvailableColor(0, USER_ASSETS, p.name, p, true)
                p.colors.mapTo(colors) { AvailableColor(it.color, USER_ASSETS, it.name, p) }
                colors.toCollection(list)
            }
            val companyPalette = companyContext?.createPalette()
            if (companyPalette != null)
                list += AvailableColor(0, COMPANY_ASSETS, companyPalette.name, companyPalette, true)
            companyContext?.let { c -> getBrandKitList(c)?.mapTo(list) { AvailableColor(it.color, COMPANY_ASSETS, it.name, companyPalette) } }
            companyContext?.let { c ->
                getBrandKitPalettes(c)?.forEach { p ->
                    val colors = arrayListOf<AvailableColor>()
                    if (p.colors.isNotEmpty())
                        list += AvailableColor(0, COMPANY_ASSETS, p.name, p, true)
                    p.colors.mapTo(colors) { AvailableColor(it.color, COMPANY_ASSETS, it.name, p) }
                    colors.toCollection(list)
                }
            }
            extractedColors?.takeIf { it.isNotEmpty() }?.let { list += AvailableColor(0, EXTRACTED, resString(R.string.used_in_images), null, true) }
            extractedColors?.mapTo(list) { AvailableColor(it, EXTRACTED) }
            // The "more" header and the default colors always close the expanded list.
            list += AvailableColor(0, DEFAULT, resString(R.string.more), null, true)
            ColorsType.defaultColors().mapTo(list) { AvailableColor(it, DEFAULT) }
        }

        // NONE goes to index 0. CUSTOM follows at index 1, or at 0 without NONE, and only when no
        // options were given. For example, with both you get [NONE, CUSTOM, ...].
        if (allowNoColor)
            list.add(0, AvailableColor(0, NONE))
        if (options == null)
            list.add(if (allowNoColor) 1 else 0, AvailableColor(0, CUSTOM))

        return list
    }

    /**
     * Also requires the main progress view to be hidden, which setRefreshing toggles.
     */
    final override val isLoaded: Boolean get() = super.isLoaded && findViewByIdCached(R.id.progressMain)?.visibility != View.VISIBLE

    /**
     * Refreshes while no options and no design or image colors are known. It also refreshes when
     * the user's or company's brand kit data under the BRAND_KIT_COLORS key has expired.
     */
    final override fun shouldRefresh(): Boolean =
        options == null && designColors == null && extractedColors == null ||
                isLibraryUnlocked && isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_user_0") ||
                companyContext != null && isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_company_0")

    /**
     * Headers do nothing. CUSTOM opens ColorPickerActivity. A multi-color palette in the collapsed
     * row opens a popup of its colors, and any other entry is selected directly.
     */
    final override fun onItemClick(position: Int, v: View) {
        val t = items[position]
        if (t.isSectionHeader)
            return

        val palette = t.palette
        if (t.type == CUSTOM) {
            openColorPicker(t)

        } else if (palette != null && palette.colors.size > 1 && isCollapsed) {
            val toolbarColor = fragmentSurfaceColor
            val activity = activity ?: return
            val menu = ThemedPopupMenu(activity, v, Gravity.START)

            // A palette with a positive id gets its name as a first item with id -1. getOrNull(-1)
            // returns null, so clicking it selects nothing.
            if (palette.id > 0L) {
                menu.menu.add(0, -1, 0, palette.name)
            }

            // Each menu item id is the color's index in the palette, which the click listener maps
            // back with getOrNull.
            palette.colors.forEachIndexed { i, brandKitColor ->
                val item = menu.menu.add(0, i, 0, brandKitColor.hex)
                colorPicker.button.set(item, brandKitColor.hex.removePrefix("#").lowercaseKey())
                val icon = drawable(R.drawable.solid_circle_stroked_32dp, this.activity)
                // The circle is stroked against the surface color so light colors stay visible.
                icon.paintColorCircle(brandKitColor.color, toolbarColor, v.context)
                item.icon = icon
            }

            menu.setOnMenuItemClickListener { menuItem ->
                palette.colors.getOrNull(menuItem.itemId)?.let { brandKitColor ->
                    if (t.type.assets)
                        addRecentColor(brandKitColor.color)
                    Event("cmdColorSelected", brandKitColor.color).postDelayed(0L)
                }
                true
            }
            menu.show()

        } else {
            // The choice is recorded as recent only for asset types, and the selection event is
            // posted either way.
            if (t.type.assets)
                addRecentColor(t.color)
            Event("cmdColorSelected", t.color).postDelayed(0L)
        }
    }

    final override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)

        // Ties the main progress view to refreshing, which in turn drives isLoaded.
        setMainProgressVisibility(if (refreshing) View.VISIBLE else View.GONE)
    }

    /**
     * Loads only when there are no options and some input is missing. Otherwise it just finishes
     * the refresh.
     */
    final override fun refreshFromNetwork() {
        if (options == null && (designColors == null || extractedColors == null || !userColorsLoaded || !userPalettesLoaded)) {
            with (this) {
                // A source counts as loaded if it is not used, with the library locked or no
                // company context. It also counts if its cache is non-empty and not expired, so an
                // empty cached list is fetched again.
                userColorsLoaded = !isLibraryUnlocked || getBrandKitList(userContext)?.isNotEmpty() == true &&
                        !isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_user_0")
                companyColorsLoaded = companyContext == null || getBrandKitList(companyContext)?.isNotEmpty() == true &&
                        !isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_company_0")
                userPalettesLoaded = !isLibraryUnlocked || getBrandKitPalettes(userContext)?.isNotEmpty() == true &&
                        !isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_user_0")
                companyPalettesLoaded = companyContext == null || getBrandKitPalettes(companyContext)?.isNotEmpty() == true &&
                        !isDataExpired(Screen.BRAND_KIT_COLORS.name.toLowerCaseUS() + "_company_0")

                // Design and image colors come from the editor. It is asked after one second, and
                // the answer arrives as "cmdShowColors".
                if (designColors == null || extractedColors == null)
                    runAfter(1000L) { Event("cmdRequestColors").postDelayed(0L) }
                // Runs the missing fetches together. A null slot stands for a source that is
                // already loaded.
                lifecycleScope.launch(backgroundContext) {
                    asyncAll(
                        if (userColorsLoaded) null else suspend { repository.fetchAssetsWithoutPagination(userContext, BrandKitAssetType.COLOR, requireContext()) },
                        if (companyColorsLoaded) null else suspend fetch@{ repository.fetchAssetsWithoutPagination(companyContext ?: return@fetch null, BrandKitAssetType.COLOR, requireContext()) },
                        if (userPalettesLoaded) null else suspend { repository.fetchAssetsWithoutPagination(userContext, BrandKitAssetType.PALETTE, requireContext()) },
                        if (companyPalettesLoaded) null else suspend fetch@{ repository.fetchAssetsWithoutPagination(companyContext ?: return@fetch null, BrandKitAssetType.PALETTE, requireContext()) }
                    )
                    // All flags are set once the fetches return, whatever they returned, so
                    // showColorsIfReady then waits only on the design colors.
                    userColorsLoaded = true
                    companyColorsLoaded = true
                    userPalettesLoaded = true
                    companyPalettesLoaded = true
                    withContext(uiContext) {
                        showColorsIfReady()
                    }
                }
            }
        } else {
            // With fixed options nothing is fetched. Marking both lists as received keeps
            // shouldRefresh from asking again.
            if (options != null) {
                extractedColors = emptyList()
                designColors = emptyList()
            }

            onRefreshFinished()
        }
    }

    /**
     * Called after the fetches and after "cmdShowColors". Whichever arrives last finds all six
     * inputs ready and rebuilds the list.
     */
    private fun showColorsIfReady() {
        if (designColors != null && extractedColors != null && userColorsLoaded && userPalettesLoaded && companyColorsLoaded && companyPalettesLoaded) {
            refreshFromCache()
            onRefreshFinished()
        }
    }

    /**
     * A header opens the picker with the "more options" title, no custom picker and no "no color"
     * option. CUSTOM opens the custom picker, with "no color" offered only if allowed here.
     */
    private fun openColorPicker(t: AvailableColor) {
        arrayOf<Pair<String, Any?>>(
            "item" to itemIndex,
            "index" to t.type.ordinal,
            "text" to if (t.isSectionHeader) resString(R.string.more_options) else null,
            "argDisableNoColorOption" to (!allowNoColor || t.isSectionHeader),
            "argShowCustomColorPicker" to !t.isSectionHeader,
            "argPalette" to t.palette?.toJsonWithId()?.toString()
        ).let { extras ->
            activity?.let { AnkoInternals.createIntent(it, ColorPickerActivity::class.java, *extras) }
        }?.let { intent ->
            intent.putExtra(
                "argBrandKitContext",
                (if (t.type == COMPANY_ASSETS) companyContext ?: BrandKitContext.EDITOR_COMPANY_ASSETS else userContext).ordinal
            )
            // Design colors followed by image colors, or null when design colors have not arrived,
            // in which case image colors are not sent either.
            intent.putIntegerArrayListExtra(
                "argColors",
                designColors?.let { colors ->
                    ArrayList(colors).apply {
                        extractedColors?.let(::addAll)
                    }
                }
            )
            // The request code is matched in onActivityResult, which refreshes the list and forwards the
            // result to the hosting activity.
            startActivityForResult(intent, SetupPlaceholdersColors.REQUEST_CODE_COLOR_PICKER)
        }
    }

    final override fun onResume() {
        super.onResume()

        // Rebuilds from cache if the list is not yet shown, for example while the progress view is
        // still visible.
        if (!isLoaded)
            refreshFromCache()
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this fragment's picker request is handled here. Other request codes pass through
        // unchanged.
        if (requestCode == SetupPlaceholdersColors.REQUEST_CODE_COLOR_PICKER) {
            refreshFromCache()
            toolbarActivity?.onActivityResult(requestCode, resultCode, data)
        }
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read here so that every field is set before the first getCache.
        loadArguments()
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // Only color and palette updates affect this list.
                if (event.payload == BrandKitAssetType.COLOR || event.payload == BrandKitAssetType.PALETTE) {
                    refreshFromCache()
                }
            }
            "cmdNotifyProUnlocked" -> {
                // Rebinds the current items without rebuilding them.
                notifyDataSetChanged()
            }
            "cmdShowColors" -> {
                // The secondary payload is optional. A missing one counts as no image colors, so
                // it cannot block showColorsIfReady.
                designColors = event.payload as List<Int>
                extractedColors = event.secondaryPayload as? List<Int> ?: emptyList()

                showColorsIfReady()
            }
            "cmdSilentUpdate" -> {
                // New arguments overwrite the stored ones, so a later loadArguments sees them too.
                argumentBundle().putAll((event.payload as Bundle))
                loadArguments()

                if (shouldRefresh())
                    refresh()
                else
                    refreshFromCache()
            }
            else -> super.onEventMainThread(event)
        }
    }

    companion object {
        /**
         * The starting itemIndex used until loadArguments reads "item".
         */
        const val DEFAULT_INDEX = 0
    }
}
