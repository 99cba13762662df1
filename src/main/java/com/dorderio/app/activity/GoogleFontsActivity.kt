/*
 * Lists Google font families filtered by a language subset and a search query, and lets the user
 * add each family to a brand kit or remove it, and expand a row to preview its variants. onCreate
 * picks the subset from saved state or the detected language, and picks the kit context from the
 * intent. refreshFromNetwork fetches fonts, works out the per-family "added" flags against the
 * kit's font list off the main thread, then refreshes the list and reapplies the search. Switch
 * toggles go to Fonts.addToBrandKit with a callback, or to removeGoogleFont. The shared isBinding
 * flag keeps programmatic switch changes from being treated as user actions.
 */
package com.dorderio.app.activity

import com.dorderio.core.base.dpAsPx
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.GoogleFontFamily as FontFamily
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatTextResource
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.clearFocusOnDoneOrSearch
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

class GoogleFontsActivity : RecyclerActivity<FontFamily>() {
    override val layoutRes: Int get() = R.layout.activity_google_fonts

    override val menuRes: Int get() = R.menu.language

    /**
     * With "ALL" the full list is returned unfiltered; otherwise only families whose subsets
     * contain fontSubset are kept.
     */
    fun getItemsForSubset(): List<FontFamily> =
        Fonts.googleFonts.let {
            if (fontSubset == "ALL") it else it.filter { it.subsets.contains(fontSubset) }
        }

    /** The list shows the families of the subset chosen. */
    override fun getCache(): List<FontFamily> = getItemsForSubset()

    val repository = Dorderio.repository

    /**
     * Families whose rows are expanded; held by the activity rather than the holder so that bind
     * can re-expand the right row after recycling.
     */
    val selectedFonts = mutableSetOf<FontFamily>()

    var brandKitContext = BrandKitContext.assetsContext

    /**
     * "ALL" means no subset filter; it is replaced in onCreate and by the language event, and
     * saved across recreation.
     */
    var fontSubset = "ALL"

    override fun onCreateFromBundle(state: Bundle?) {
        super.onCreateFromBundle(state)

        googleFontPicker.textField.search.set(findViewById<TextInputEditText>(ViewIds.etSearch))
        // 4 dp converted to pixels and applied on all four sides.
        val padding = 4.dpAsPx.toInt()
        recyclerView.setPadding(padding, padding, padding, padding)

        // Every edit re-filters the current subset by name; empty text restores the whole subset.
        findViewById<TextInputEditText>(ViewIds.etSearch).onTextChanged { text, _, _, _ ->
            filterFonts(text.toString())
        }

        findViewById<TextInputEditText>(ViewIds.etSearch).clearFocusOnDoneOrSearch()
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_google_font_family

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<FontFamily> = ViewHolder(v)

    inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val progressBar: View = v.findViewById<View>(R.id.progressBar)
        val fontFamilyView: TextView = v.findViewById<TextView>(R.id.tvFontFamily)
        val stylesContainer: ViewGroup = v.findViewById<ViewGroup>(R.id.llStyles)
        val enabledSwitch: CompoundButton = v.findViewById<CompoundButton>(R.id.sEnabled)
        // Set just before a programmatic isChecked change so the listener can tell it apart from a
        // user toggle.
        var isBinding = false

        init {
            enabledSwitch.setOnCheckedChangeListener { sEnabled, isChecked ->
                // Changes made while binding or reverting a failed request are not user actions
                if (isBinding) {
                    // Reset here so each set suppresses only one change.
                    isBinding = false
                    return@setOnCheckedChangeListener
                }

                // The toggle is ignored when the holder is not bound to a valid data position.
                val item = items[validPosition ?: return@setOnCheckedChangeListener]

                if (isChecked) {
                    Fonts.addToBrandKit(
                        this@GoogleFontsActivity,
                        item,
                        brandKitContext,
                        GoogleFontsActivityFontCallback(this@GoogleFontsActivity, this@ViewHolder, sEnabled)
                    )
                } else {
                    // Removing needs the kit's stored entry, matched by family name; if the kit
                    // list is absent or has no match, nothing is sent.
                    val fonts = getBrandKitFonts(brandKitContext)?.toMutableList() ?: return@setOnCheckedChangeListener
                    val font = fonts.find { it.family == item.familyName } ?: return@setOnCheckedChangeListener

                    // The DELETE runs in a coroutine; removeGoogleFont re-checks the switch itself
                    // if the request fails.
                    lifecycleScope.launchOnMain {
                        removeGoogleFont(font, this@ViewHolder, sEnabled, item, fonts)
                    }
                }
            }
        }

        // Records the expansion in selectedFonts, clears old style rows, and when expanding
        // inflates one preview row per variant of the item at the holder's current position.
        fun setExpanded(font: FontFamily, expanded: Boolean) {
            if (expanded) {
                selectedFonts.add(font)
            } else {
                selectedFonts.remove(font)
            }

            stylesContainer.removeAllViews()

            if (expanded) {
                val i = validPosition ?: return
                val font = items[i]

                font.run {
                    // Variants that findVariant cannot resolve are dropped, so there can be fewer
                    // rows than variantKeys.
                    variantKeys.mapNotNull { variant ->
                        font.findVariant(variant, false)
                    }.forEach { item ->
                        stylesContainer.inflateInto(R.layout.font_style, false).also { v ->
                            val progressBar = v.findViewById<View>(R.id.progressBar)

                            val fontFamilyView = v.findViewById<TextView>(R.id.tvFontFamily).apply {
                                text = item.family
                            }

                            v.findViewById<TextView>(R.id.tvStyle).text = item.displayName

                            // The typeface loads asynchronously, so it is applied only if the
                            // holder still shows position i; a recycled holder keeps its own font.
                            Fonts.loadDefaultTypeface(this@GoogleFontsActivity, item) { typeface ->
                                if (i == dataPosition) {
                                    progressBar.visibility = View.INVISIBLE
                                    fontFamilyView.typeface = typeface
                                }
                            }

                            stylesContainer.addView(v)
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: FontFamily) {
            item.run {
                googleFontPicker.button.expand.set(itemView, displayName)
                googleFontPicker.button.use.set(enabledSwitch, displayName)

                isBinding = true

                // The cached flag is used when present; if it is null, the family counts as added
                // only when every variant key appears in the kit entry. Example: keys {regular,
                // italic} with only regular in the kit leaves {italic}, so the result is false. No
                // kit entry gives null, which means unchecked.
                val isAdded = isAddedTo(brandKitContext) ?: getBrandKitFonts(brandKitContext)?.find {
                    it.family == familyName
                }?.let { font ->
                    variantKeys.subtract(font.sources.map { it.variant }).isEmpty()
                }

                enabledSwitch.isChecked = isAdded == true
                // Cleared here too, because if isChecked did not change, the listener never fires
                // to clear it.
                isBinding = false

                fontFamilyView.text = displayName
                // Drops the previous family's typeface so a recycled row does not show the wrong
                // font while loading.
                fontFamilyView.typeface = null
                progressBar.visibility = View.VISIBLE

                Fonts.loadDefaultTypeface(this@GoogleFontsActivity, item) { typeface ->
                    if (position == dataPosition) {
                        progressBar.visibility = View.INVISIBLE
                        fontFamilyView.typeface = typeface
                    }
                }

                setExpanded(this, this in selectedFonts)
            }
        }
    }

    /**
     * True when there are no fonts, when any family still lacks a cached flag for this context, or
     * when the user is logged out and the kit has no font list.
     */
    fun isBrandKitSynced() = Fonts.googleFonts.isEmpty() || Fonts.googleFonts.any { it.isAddedTo(brandKitContext) == null } || isNotLoggedIn() && getBrandKitFonts(brandKitContext) == null

    override fun refreshFromNetwork() {
        lifecycleScope.launchOnMain {
            // If the first value of the result is false, the user is told to go online; the code
            // below still runs on whatever data is present.
            if (!repository.fetchFonts(brandKitContext, this@GoogleFontsActivity, !isBrandKitSynced()).first) {
                userNeedsToGoOnline(this@GoogleFontsActivity)
            }

            brandKitContext.also { kitContext ->
                val toBeAdjusted = Fonts.googleFonts.filter {
                    it.isAddedTo(brandKitContext) == null
                }

                if (Fonts.googleFonts.isEmpty()) {
                    refreshItems()
                } else if (toBeAdjusted.isEmpty() || getBrandKitFonts(kitContext) == null) {
                    refreshItems()
                    filterFonts(findViewById<TextInputEditText>(ViewIds.etSearch).trimmedText)
                } else {
                    withContext(ioDispatcher) {
                        toBeAdjusted.forEach { googleFont ->
                            googleFont.setAddedTo(kitContext, getBrandKitFonts(kitContext)?.find {
                                it.family == googleFont.familyName
                            }?.sources?.map { it.variant }?.containsAll(googleFont.variantKeys) == true)
                        }
                    }

                    refreshItems()
                    filterFonts(findViewById<TextInputEditText>(ViewIds.etSearch).trimmedText)
                }
            }
        }
    }

    /**
     * Toggles expansion of the clicked row. The data position is converted to an adapter position;
     * if that row is not laid out, the cast yields null and nothing changes.
     */
    override fun onItemClick(position: Int, v: View) {
        val item = items[position]

        val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position)) as? ViewHolder

        holder?.setExpanded(item, item !in selectedFonts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved subset takes precedence over the detected language, so a recreated activity
        // keeps the picked subset.
        fontSubset = savedInstanceState?.getString("FONT_SUBSET") ?: Fonts.detectFontLanguage()

        if (intent.hasExtra("argBrandKitContext"))
            // The extra holds an index into BrandKitContext.values().
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]

        setTitle(R.string.google_fonts)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val res = super.onCreateOptionsMenu(menu)

        menu.findItem(R.id.language)?.let { item ->
            item.title = formatTextResource(R.string.font_language_s, Fonts.getLanguageName(fontSubset) ?: fontSubset)
            googleFontPicker.button.language.set(item)
        }

        // No subtitle is shown for "ALL".
        setSubtitle(if (fontSubset == "ALL") null else Fonts.getLanguageName(fontSubset) ?: fontSubset)

        return res
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontLanguageSelected" -> {
                // Only events whose value equals this activity's hashCode are handled; clearing
                // the search makes the new subset show unfiltered.
                if (event.value == hashCode()) {
                    fontSubset = event.text ?: fontSubset
                    findViewById<TextView?>(ViewIds.etSearch)?.text = null
                    updateItems()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.language) {
            Fonts.showLanguagePicker(this, findViewById<TextInputEditText>(ViewIds.etSearch), true)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        Fonts.quitRequestThread(this)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that onCreate reads back.
        outState.putString("FONT_SUBSET", fontSubset)
    }

    /**
     * An empty query reloads the subset; otherwise the subset is matched case-insensitively on
     * displayName, e.g. "sans" keeps "Open Sans".
     */
    private fun filterFonts(query: String) {
        if (query.isEmpty()) {
            updateItems()
        } else {
            setItems(getItemsForSubset().filterTo(ArrayList()) {
                it.displayName.contains(query, ignoreCase = true)
            })
        }
    }

    companion object
}
