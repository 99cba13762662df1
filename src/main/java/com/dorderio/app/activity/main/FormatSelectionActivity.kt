/*
 * Shows the user a single flat list of format categories, each followed by its selectable formats,
 * and lets them pick one. getCache builds that list from the formats repository, keeping only
 * formats in the units from the launching intent, and can split non-printable groups ahead of a
 * "printable formats" header row. getItemViewType and createViewHolder then map each entry to a
 * category row, a format row or that header row. refreshFromNetwork decides whether sizes and
 * formats must be fetched before the list is rebuilt from cache. Tapping a format opens a
 * custom-format dialog or starts PickTemplateActivity, and an OK result from it finishes this
 * activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.create.FormatIsPrintable
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.Recycler
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FixedRecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isOfflineOrCustomFlavor
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.widget.UrlIconDrawable
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.base.getIconInactiveColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButton
import com.dorderio.core.util.withArgs as putArgs
import com.dorderio.core.util.setFixedSpacing
import com.dorderio.core.util.setSpacing
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals

class FormatSelectionActivity : Hilt_FormatSelectionActivity<FormatCategory>(), CustomFormatSelection {

    companion object {
        /**
         * View type ids returned by getItemViewType and read by getItemLayout and
         * createViewHolder, so a new row kind needs all three updated.
         */
        object Defaults {
            const val TYPE_CATEGORY = 0
            const val TYPE_FORMAT = 1
            const val TYPE_PRINTABLE_FORMATS = 2
        }
    }

    override fun getActivity2(): ToolbarActivity? = this

    @Inject lateinit var formatsRepository: FormatsRepository
    @Inject lateinit var sizeRepository: SizeRepository

    /**
     * Set only by hideProgress and returned by isConnected, so isConnected stays false until the
     * first hideProgress call.
     */
    private var loaded = false

    /**
     * Units to show formats for, taken from the launching intent. Defaults to px only.
     */
    private lateinit var units: Array<String>

    val isCustomFormatEnabled: Boolean
        get() = true

    /**
     * True if there is no usable data cached yet or this account has not picked a measure unit for its formats.
     */
    fun needsMeasureUnitSetup() =
        !formatsRepository.hasFormats || formatsRepository.isOutdated ||
                !(sizeRepository.hasCategories && sizeRepository.hasPrintSizes && sizeRepository.hasSizeLimits) && isPrintEnabled ||
                !userPreferences.contains("paper_measure_unit") && Cache.unitFilter == null

    /**
     * Returns LayoutFormat entries mixed with FormatCategory header entries, in display order.
     * Reads units, so it must not run before onCreate has assigned it. The final order is: the
     * custom-format entry (outside the company flow), then the non-printable groups, then the
     * PRINTABLE_FORMATS header, then the remaining groups.
     */
    override fun getCache(): List<FormatCategory> {
        var nonPrintableCategoriesAndFormats: ArrayList<FormatCategory>? = null

        // A non-null list switches on split mode for the rest of the method. It needs px absent
        // from units and print enabled, and microApp must not report false for printable formats
        // (a null microApp counts as allowed).
        if ("px" !in units && isPrintEnabled && microApp?.hasPrintableFormats != false)
            nonPrintableCategoriesAndFormats = ArrayList()

        // Formats are kept only if their unit is in units, they are enabled for their category and
        // they are selectable.
        val relevantCategoriesAndFormats = formatsRepository.categories
            .asSequence()
            .filter { it.isRelevantToApp }
            .flatMap { category ->
                val relevantFormats = category.formats.asSequence().filter { format ->
                    (format.unit in units && format.isEnabledFor(category) && format.isSelectable())
                }

                val remainingFormats = if (nonPrintableCategoriesAndFormats != null) {
                    // These sequences are lazy, so relevantFormats is filtered again by each
                    // count, minus and add below.
                    val nonPrintableFormats = relevantFormats.filterNot(FormatIsPrintable)
                    if (nonPrintableFormats.count() > 0) {
                        // Example: relevant formats A (printable) and B (not) give non-printable
                        // [B] and printable [A]; category plus B go to the split list, and A stays
                        // here.
                        val printableFormats = relevantFormats.minus(nonPrintableFormats)

                        // If a category has both kinds, its header appears twice in the final
                        // list: once before its non-printable formats and once before its
                        // printable ones.
                        nonPrintableCategoriesAndFormats.add(category)
                        nonPrintableCategoriesAndFormats.addAll(nonPrintableFormats)

                        printableFormats
                    } else {
                        relevantFormats
                    }
                } else {
                    relevantFormats
                }

                // Outside split mode the CUSTOM_FORMATS header is dropped but its formats are
                // still listed; in split mode it keeps a header like any other category.
                if (nonPrintableCategoriesAndFormats == null && category.id == "CUSTOM_FORMATS")
                    remainingFormats
                else if (remainingFormats.count() > 0)
                    // A category with no remaining formats is left out entirely, header included.
                    sequenceOf(category)+remainingFormats
                else
                    emptySequence()
            }
            .toMutableList()

        // Inserting at 0 puts every non-printable group ahead of the printable ones.
        if (nonPrintableCategoriesAndFormats != null && nonPrintableCategoriesAndFormats.isNotEmpty())
            relevantCategoriesAndFormats.addAll(0, nonPrintableCategoriesAndFormats)

        // The header goes right after the non-printable entries. For example, the list [C1, B] has
        // size 2, so the header lands at index 2. The header is added even when no format was
        // split off (index 0), as long as the list is non-empty.
        if (nonPrintableCategoriesAndFormats != null && relevantCategoriesAndFormats.isNotEmpty()) {
            val index = nonPrintableCategoriesAndFormats.size
            relevantCategoriesAndFormats.add(index, FormatCategory().apply {
                id = "PRINTABLE_FORMATS"
                name = getTextResource(R.string.printables)
                formats = ArrayList<LayoutFormat>()
            })
        }

        // Added at index 0 after the split, so the custom-format entry sits above everything else.
        if (!isInCompanyFlow) {
            relevantCategoriesAndFormats.add(0, LayoutFormat().apply {
                name = getTextResource(R.string.custom_format)
                isCustom = true
            })
        }

        return relevantCategoriesAndFormats
    }

    /**
     * Any unknown view type falls back to the category layout.
     */
    override fun getItemLayout(viewType: Int) =
        when (viewType) {
            Defaults.TYPE_FORMAT -> R.layout.item_format
            Defaults.TYPE_PRINTABLE_FORMATS -> R.layout.item_printable_formats
            else -> R.layout.item_format_category
        }

    override fun setupRecycler(savedInstanceState: Bundle?) {
        super.setupRecycler(savedInstanceState)

        setSpacing(dpToPx(8).toInt(), recycler)
        // The cast throws unless the recycler is a FixedRecyclerView.
        setFixedSpacing(dpToPx(4).toInt(), recycler as FixedRecyclerView)
        // View type 1 is TYPE_FORMAT, so up to 20 format rows are kept in the recycled pool.
        setMaxRecycledViews(1, 20)
    }

    override fun refreshFromNetwork() {
        // When no setup is needed, nothing is fetched and the list is rebuilt straight from cache.
        if (needsMeasureUnitSetup()) {
            lifecycleScope.launchOnMain {
                val result = sizeRepository.fetchStandardSizes()
                var done = false

                if (result.success) {
                    // After standard sizes arrive, the cached formats are enough if they are
                    // non-empty, not outdated and a unit preference exists (or the flavor is
                    // offline/custom). In that case the formats fetch below is skipped.
                    done = withContext(defaultDispatcher) {
                        formatsRepository.categories.isNotEmpty() &&
                            !formatsRepository.isOutdated &&
                            (isOfflineOrCustomFlavor || userPreferences.contains("paper_measure_unit"))
                    }

                    if (done) {
                        items.clear()
                        refreshFromCache()
                    }
                }

                // A failed size fetch shows an error but still shows whatever is cached, without
                // clearing items first.
                if (!result.success) {
                    showErrorMessage()
                    refreshFromCache()
                } else if (!done) {
                    // True only when cached categories exist but are outdated; it is passed to
                    // fetch as its ifChanged argument.
                    val ifChanged = withContext(defaultDispatcher) {
                        formatsRepository.categories.isNotEmpty() && formatsRepository.isOutdated
                    }

                    val formatResult = formatsRepository.fetch(ifChanged = ifChanged)

                    // Items are cleared only after a successful fetch; on failure refreshFromCache
                    // runs over the existing items.
                    if (formatResult.success)
                        items.clear()

                    refreshFromCache()
                }
            }
        } else {
            items.clear()
            refreshFromCache()
        }
    }

    override fun getItemViewType(position: Int) =
        items[position].let {
            when {
                // The PRINTABLE_FORMATS header is a plain FormatCategory, so its id is tested
                // before the LayoutFormat check.
                it.id == "PRINTABLE_FORMATS" -> Defaults.TYPE_PRINTABLE_FORMATS
                it is LayoutFormat -> Defaults.TYPE_FORMAT
                else -> Defaults.TYPE_CATEGORY
            }
        }

    /**
     * Category and header rows fail the LayoutFormat cast, so tapping them does nothing here.
     */
    override fun onItemClick(position: Int, v: View) {
        (items[position] as? LayoutFormat)?.let { format ->
            if (format.isCustom && format.id == "0") {
                val fragment = DialogScreen.CUSTOM_FORMAT.create()
                // Picks the dialog's starting unit. For example, a US country code with "in"
                // available gives in; otherwise cm if listed, else px. Units [cm, in] outside the
                // US give cm.
                fragment.putArgs(Pair("UNIT", when {
                    countryCode == Locale.US.country && "in" in units -> "in"
                    "cm" in units -> "cm"
                    else -> "px"
                }))
                showDialogFragment(fragment, false)
            } else {
                onLayoutFormatSelected(format)
                // Request code 9200 must match the check in onActivityResult. The format is passed
                // as JSON under "argLayoutFormat".
                AnkoInternals.internalStartActivityForResult(this, PickTemplateActivity::class.java, 9200, "argLayoutFormat" to format.toJson())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the template picker is passed on and closes this screen; any
        // other result leaves the list open.
        if (requestCode == 9200 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra only px formats are listed, and because px is then present, getCache
        // never enters split mode.
        units = intent.getStringArrayExtra("UNITS") ?: arrayOf("px")
    }

    override fun onEventMainThread(event: Event) {
        // Explicitly uses the CustomFormatSelection implementation rather than the superclass's.
        super<CustomFormatSelection>.onEventMainThread(event)
    }

    override fun hideProgress() {
        loaded = true
    }

    override fun createViewHolder(viewType: Int, v: View) =
        when (viewType) {
            Defaults.TYPE_FORMAT -> IconFormatViewHolder(v)
            // The header holder gets this activity as its recycler, so its taps reach this
            // onItemClick.
            Defaults.TYPE_PRINTABLE_FORMATS -> PrintableFormatsViewHolder(this, v)
            else -> FormatItemViewHolder(v)
        }

    override fun isConnected(): Boolean = loaded

    /**
     * Binds category rows and is the base for format rows.
     */
    open inner class FormatItemViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.tvName)

        override fun bind(position: Int, item: FormatCategory) {
            // Custom formats are tagged with their size, such as 100 x 200 px giving "100x200px";
            // all other entries are tagged with their id.
            val value = (item as? LayoutFormat)?.let {
                if (it.isCustom)
                    "${it.width}x${it.height}${it.unit}"
                else
                    null
            } ?: item.id
            // The CUSTOM_FORMATS header gets the dedicated custom marker instead of a value.
            if (item.id == "CUSTOM_FORMATS")
                myFormats.cell.custom.set(itemView)
            else
                myFormats.cell.set(itemView, value)
            nameView.text = item.name
        }
    }

    inner class IconFormatViewHolder(v: View) : FormatItemViewHolder(v) {
        /**
         * The cast throws unless tvName in item_format is a MaterialButton.
         */
        val iconButton: MaterialButton = nameView as MaterialButton

        override fun bind(position: Int, item: FormatCategory) {
            super.bind(position, item)
            val format = item as LayoutFormat

            with (iconButton) {
                val titleInfo = format.menuTitleInfo
                // Formats with an empty name show their dimensions; named ones show the display
                // title, which replaces the name set by super.bind.
                if (item.name.isEmpty())
                    nameView.text = format.dimensionsText
                else
                    nameView.text = titleInfo.title

                // Icon precedence: a drawable resource, then a URL icon, then the generic document
                // icon. The URL icon is scaledDensity × 12 in size, uses the inactive tint and has
                // 12dp corners. Only the document fallback sets the active tint.
                if (titleInfo.iconRes != 0) {
                    setIconResource(titleInfo.iconRes)
                } else if (titleInfo.iconUrl != null) {
                    icon = with(this@FormatSelectionActivity) {
                        UrlIconDrawable(
                            file = titleInfo.iconUrl!!,
                            fallbackResId = -1,
                            size = resources.displayMetrics.scaledDensity * 12,
                            colorFilter = getIconInactiveColor(),
                            cornerRadius = dpToPx(12f)
                        )
                    }
                } else {
                    setIconResource(R.drawable.document)
                    iconTint = ColorStateList.valueOf(this@FormatSelectionActivity.getIconActiveColor())
                }
            }
        }
    }
}

/** What a format's menu entry shows: its title and a brand icon (a drawable), else the icon at [iconUrl]. */
private class MenuTitleInfo(val title: String, val iconRes: Int, val iconUrl: String?)

/** The format's menu entry: its display title and brand icon ([LayoutFormat.getDisplayInfo]) and its own icon address. */
private val LayoutFormat.menuTitleInfo: MenuTitleInfo
    get() = getDisplayInfo().let { info -> MenuTitleInfo(info.title, info.iconRes, icon?.takeIf { it.isNotEmpty() }) }

/**
 * The "printable formats" row of the format list (layout item_printable_formats): the entry's
 * name; a tap goes to the list's onItemClick like any other row.
 */
class PrintableFormatsViewHolder(recycler: Recycler<FormatCategory>, v: View) : RecyclerViewHolder<FormatCategory>(recycler, v) {
    private val nameView: TextView = v.findViewById(R.id.tvName)

    override fun bind(position: Int, item: FormatCategory) {
        // This holder is chosen only for the PRINTABLE_FORMATS id, so that id is what tags the
        // row.
        myFormats.cell.set(itemView, item.id)
        nameView.text = item.name
    }
}
