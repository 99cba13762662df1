package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isAllowed
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.args
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fragmentAlert
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder

/**
 * One page of font families: the brand kit fonts of the page's brand kit context, or the app's
 * fonts on a page without one. Picking a family posts it with the current style as the font
 * selection.
 */
class FontPicker : LockableRecyclerScreenFragment<FontFamily>() {

    override val screen = Screen.FONT_PICKER

    private val brandKitContext: BrandKitContext?
        get() = args.getInt("argBrandKitContext", -1).takeIf { it >= 0 }?.let { BrandKitContext.values()[it] }

    /** The family of the text being edited. */
    val defaultFamilyName: String?
        get() = args.getString("font")

    /** The style of the text being edited ("Regular", "BoldItalic" ...), if any. */
    val chosenStyle: String?
        get() = args.getString("argStyle")?.takeIf { it.isNotEmpty() }

    /** The family picked on this page; null until one is picked. */
    var chosenFamilyName: String? = null

    /** When set, the list scrolls to the picked family once items are added. */
    var scrollToCurrentFont = true

    /**
     * The design's family when the app does not know it; listed first so it can be fixed.
     */
    val missingFont: FontFamily?
        get() = defaultFamilyName?.let { FontFamily.fromName(it) }?.takeIf { it.isMissing }

    val fontFamilies: List<FontFamily>
        get() = items

    override val initialItems: List<FontFamily>
        get() = getItems()

    /**
     * The page's families: the brand kit fonts of its context, plus the previously picked and the
     * design's family from the app's fonts, or all the app's fonts without a context. Missing
     * families are left out, except the design's own, which leads the list.
     */
    fun getItems(): List<FontFamily> {
        val context = brandKitContext

        val families = if (context == null)
            Fonts.families
        else
            Cache.brandKitFonts.orEmpty().map { it.toFontFamily() } +
                Fonts.families.filter(FontPickerSelectedFamilyFilter(chosenFamilyName ?: defaultFamilyName.orEmpty(), this))

        return listOfNotNull(missingFont) + families.filter(FontPickerPresentFilter).distinctBy { it.familyName }
    }

    private fun BrandKitFont.toFontFamily(): FontFamily = FontFamily(family).also { font ->
        sources.forEach { font.urlsByVariant[it.variant] = it.source }
    }

    /**
     * Stock fonts are locked when the restrictions do not allow using them.
     */
    fun isLocked(item: FontFamily): Boolean =
        brandKitContext == null && !isAllowed("function_use_dorderio_font", restrictions)

    /**
     * The page's fonts are read (the brand kit's and the Google list, where not at hand yet), then listed
     * (refreshCache).
     */
    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        lifecycleScope.launch {
            Dorderio.repository.fetchFonts(brandKitContext ?: BrandKitContext.EDITOR_USER_ASSETS, context, false)
            addAllItems(withContext(defaultDispatcher, refreshCache(this@FontPicker)))
        }
    }

    fun resetRecycler() {
        chosenFamilyName = null
        lifecycleScope.launch { addAllItems(getItems()) }
    }

    fun updateRecycler() {
        notifyDataSetChanged()
    }

    override fun addAllItems(items: Collection<FontFamily>?) {
        super.addAllItems(items)

        if (scrollToCurrentFont) {
            scrollToCurrentFont = false
            val index = this.items.indexOfFirst { it.familyName == (chosenFamilyName ?: defaultFamilyName) }
            if (index > -1)
                scrollToPosition(index, null)
        }
    }

    /**
     * Posts the family with the given style as the picked font; update redraws the list so the
     * picked family shows as chosen.
     */
    fun applySelection(selection: FontSelection, update: Boolean) {
        chosenFamilyName = selection.font.familyName
        Event("cmdFontSelected", payload = selection, brandKitContext = brandKitContext ?: BrandKitContext.EDITOR_USER_ASSETS).postDelayed(0L)

        if (update)
            updateRecycler()
    }

    /**
     * Picks the family at position, keeping the current style where the family has it.
     */
    fun clickFontFamily(position: Int, family: FontFamily) {
        val style = chosenStyle?.takeIf { family.variants().containsKey(it) } ?: family.styleName(400, false)
        applySelection(FontSelection(family, style), true)
    }

    /**
     * Picks the family found by name, with the current style or the closest the family has.
     */
    fun selectFamilyByName(family: FontFamily, update: Boolean, keepStyle: Boolean) {
        val style = chosenStyle?.takeIf { keepStyle }?.let { style ->
            family.closestStyle(FontFamily.weightOfStyleName(style), FontFamily.isItalicStyleName(style))
        } ?: family.styleName(400, false)

        applySelection(FontSelection(family, style), update)
    }

    /**
     * A family the brand kit does not hold yet is added to it first, then picked.
     */
    fun openFamily(item: GoogleFontFamily, expand: Boolean) {
        chosenFamilyName = item.familyName
        autoFix(item, expand, true)
    }

    /**
     * Adds the family to the page's brand kit; FontPickerAutoFix picks or reopens it when done.
     */
    fun autoFix(item: GoogleFontFamily, expand: Boolean, skippedConfirmation: Boolean) {
        val activity = activity ?: return

        Fonts.addToBrandKit(
            activity,
            item,
            brandKitContext ?: BrandKitContext.EDITOR_USER_ASSETS,
            FontPickerAutoFix(skippedConfirmation, this, item, expand)
        )
    }

    override fun onItemClick(position: Int, v: View) {
        val item = items.getOrNull(position) ?: return

        if (item == missingFont) {
            // The design's family is unknown: a matching downloadable family can be added, else
            // the user is only told.
            val downloadable = Fonts.googleFonts.firstOrNull { it.familyName.equals(item.familyName, true) } ?: item
            @Suppress("UNCHECKED_CAST")
            fragmentAlert(this, getString(R.string.replace_missing_fonts), item.familyName) {
                FontPickerMissingFontAlert(downloadable, this@FontPicker, false)(this as AlertBuilder<DialogInterface>)
            }?.show()
        } else
            super.onItemClick(position, v)
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_font

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<FontFamily> = ViewHolder(v)

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val labelView: TextView = v.findViewById(R.id.tvTitle)
        val progressBar: View = v.findViewById(R.id.progressBar)

        init {
            v.setOnPositionClickListener(FontPickerViewHolderClick(this@FontPicker, this))
        }

        override fun bind(position: Int, item: FontFamily) {
            labelView.text = item.familyName
            labelView.isSelected = item.familyName == (chosenFamilyName ?: defaultFamilyName)

            progressBar.visibility = View.VISIBLE
            Fonts.loadTypeface(requireContext(), item, chosenStyle, FontPickerBindLoaded(this, position))
        }
    }
}
