/*
 * Shows a bottom sheet of Google font families that the user can pick from, filtered by a language
 * subset and a search field. The list starts from getCache over Fonts.googleFonts, and
 * refreshFromNetwork fetches those fonts through the repository only when they are empty. Typing
 * switches to filtering Fonts.fontCache, which is built once in the background from every family
 * plus its variants. Tapping a family with several variants fills searchResults with them and the
 * back button restores the full list scrolled to that family. The subset survives recreation
 * through saved state and changes on a "cmdFontLanguageSelected" event tagged with this picker's
 * hashCode.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hasBusinessRole as isBusiness
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.isPremium as isUpgraded
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showUpgrade as showUpgradeDialogForFontUses
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogScreenFragment
import com.dorderio.core.util.isViewAvailable
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.hasInternetConnection
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.logException
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.requireArgs
import com.dorderio.core.util.setUpEditText
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.dialog_google_font_picker.*
import java.util.ArrayList
import java.util.concurrent.CancellationException

class GoogleFontPicker : RecyclerDialogScreenFragment<FontFamily>() {

    companion object {}

    override val title = "Google Font Picker"
    override val dialogType = DialogScreenFragment.Type.SHEET

    /**
     * Family whose variants are on screen; setItems scrolls back to it once the full list returns,
     * then clears it so later refreshes don't scroll.
     */
    private var expandedFamily: FontFamily? = null
    /**
     * Variant entries of the expanded family; non-empty means the variant view is showing, which
     * decides the header in setItems and the scroll-back check.
     */
    private val searchResults = ArrayList<FontFamily>()
    fun isListEmpty() = Fonts.googleFonts.isEmpty()
    /**
     * Replaced in onCreate when the arguments carry "argBrandKitContext", and sent along with the
     * selection event.
     */
    private var brandKitContext: BrandKitContext = BrandKitContext.assetsContext
    override val layoutRes get() = R.layout.dialog_google_font_picker
    override fun getCache(): List<FontFamily> {
        // "ALL" turns off subset filtering; any other code keeps only families whose subsets list
        // contains it.
        return if (fontSubset != "ALL")
            Fonts.googleFonts.filter { fontSubset in it.subsets }
        else
            Fonts.googleFonts
    }

    override fun getItemLayout(viewType: Int) = R.layout.item_google_font
    override fun refreshFromNetwork() {
        // Fonts are already loaded, so no request is made and only the refresh indicator is ended.
        if (Fonts.googleFonts.isNotEmpty()) {
            onRefreshFinished()
        } else {
            launchInScope(lifecycleScope) {
                // After a successful fetch the current text is searched again: empty text reloads
                // the cached list, other text filters it.
                if (repository.fetchGoogle()) {
                    val text = etSearch.textValue

                    search(text)
                } else {
                    // The second line of the toast depends on connectivity: retry-soon when
                    // online, check-connection when offline.
                    this@GoogleFontPicker.toast(
                        "${getTextResource(R.string.could_not_access_google_fonts)}\n${
                            getTextResource(if (hasInternetConnection(activity)) R.string.please_try_again_soon else R.string.please_check_your_connection)

                        }")
                    onRefreshFinished()
                }
            }
        }
    }
    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        googleFontPicker.button.language.set(bFontLanguage)
        googleFontPicker.button.close.set(bClose)
        googleFontPicker.button.back.set(bBack)
        googleFontPicker.textField.search.set(etSearch)
        // Keeps the keyboard hidden when the sheet opens, so it only appears once the search field
        // is tapped.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Every edit reruns search, so clearing the field brings back the cached list.
        etSearch.onTextChanged { s, start, before, count ->
            search(s.toString())
        }
        etSearch.setUpEditText()
        bFontLanguage.setOnClickListener(FontPickerClickListener(this, 0))
        bClose.setOnClickListener(FontPickerClickListener(this, 1))
        bBack.setOnClickListener(FontPickerClickListener(this, 2))
    }
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<FontFamily> {
        return ViewHolder(v)
    }
    /**
     * Stays "ALL" until onCreate sets it from saved state or from the detected font language.
     */
    private var fontSubset = "ALL"
    private val repository = Dorderio.repository
    inner class ViewHolder(v: View) : RecyclerDialogScreenFragment<FontFamily>.ViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.tvName)
        val expandButton: View = v.findViewById(R.id.bExpand)
        val progressBar: View = v.findViewById(R.id.progressBar)
        override fun bind(position: Int, item: FontFamily) {
            (if (item.variantKeys.size > 1) googleFontPicker.button.expand else googleFontPicker.button.use).set(
                itemView,
                item.name
            )
            nameView.text = item.name
            expandButton.visibility = if (item.variantKeys.size > 1) View.VISIBLE else View.GONE
            // Holders are recycled, so the spinner and typeface are reset before the new font
            // loads.
            progressBar.visibility = View.VISIBLE
            nameView.typeface = null
            activity?.let { Fonts.loadDefaultTypeface(it, item) {
                // The load finishes later; if the holder has been rebound to another position in
                // the meantime, the result is dropped so it can't overwrite the newer item's
                // typeface.
                if (dataPosition == position) {
                    progressBar.visibility = View.INVISIBLE
                    nameView.typeface = it
                }
            } }
        }
    }
    override fun setItems(items: Collection<FontFamily>?) {
        launchInScope(lifecycleScope) {
            // Empty searchResults means the family list is shown with the search bar; otherwise
            // the family header replaces it.
            if (searchResults.isEmpty()) {
                rlSearch.visibility = View.VISIBLE
                rlFontFamily.visibility = View.GONE
            } else {
                rlSearch.visibility = View.GONE
                rlFontFamily.visibility = View.VISIBLE
            }
        }
        super.setItems(items)
        items?.let { newItems ->
            launchInScope(lifecycleScope) {
                onRefreshFinished()
                // Only on the way back from a variant list: e.g. returning from the family at
                // index 40 scrolls to its adapter position with a 32 dp offset.
                if (expandedFamily != null && searchResults.isEmpty()) {
                    scrollToPosition(toAdapterPosition(newItems.indexOf(expandedFamily)), dpToPx(32).toInt())
                    expandedFamily = null
                }

                // Calls the scroll listener once with zero deltas when more content lies below, so
                // it reacts to the new list without a user scroll.
                if (recyclerView.canScrollVertically(1))
                    onScrollListener?.onScrolled(recyclerView, 0, 0)
            }
        }
    }
    /**
     * Linear scan of fontCache, applying the subset filter and a case-insensitive substring match;
     * e.g. "rob" matches "Roboto". fontCache holds both families and variants, so both can appear.
     */
    fun filterFonts(search: String) {
        val subset = fontSubset
        val searchResult = ArrayList<FontFamily>()

        for(it in Fonts.fontCache) {
            if (subset == "ALL" || subset in it.subsets) {
                if (it.name.contains(search, true)) {
                    searchResult.add(it)
                }
            }
        }
        this.setItems(searchResult)
    }
    private fun search(
        search: String
    ) {
        // An empty query reloads from getCache; otherwise work is done only while the view exists.
        if (search.isEmpty())
            reloadItems()
        else if (isViewAvailable) {
            try {
                // Leaving any variant view so the results show under the search bar.
                searchResults.clear()

                // The cache is built once on the first non-empty search; later searches filter it
                // on the spot.
                if (Fonts.fontCache.isEmpty()) {
                    setRefreshing(true)
                    doAsync(lifecycleScope) {
                        try {
                            // Each family followed by its variants
                            val variants = ArrayList<com.dorderio.app.model.GoogleFontFamily>()
                            Fonts.googleFonts.forEach {
                                variants.add(it)
                                // Only families with more than one variant key add variants, and
                                // keys for which variant returns null are skipped.
                                if (it.variantKeys.size > 1)
                                    it.variantKeys.forEach { key ->
                                        it.variant(key, true)?.let {
                                            variants.add(it)
                                        }
                                    }
                            }

                            // The collected entries fill fontCache, which later searches filter
                            // directly.
                            Fonts.fontCache.addAll(variants)

                            // Re-reads the field because the user may have typed more during the
                            // build; if it was cleared meanwhile, nothing is filtered.
                            uiThread {
                                val text = it.etSearch.textValue
                                if (text.isNotEmpty()) {
                                    it.filterFonts(text)
                                }
                            }
                        } catch (t: Throwable) {
                            // Cancellation is rethrown so the coroutine stops normally; other
                            // errors are logged and the partial cache is cleared so the next
                            // search rebuilds it.
                            if (t is CancellationException) throw t
                            logException(6, t)
                            uiThread {
                                try {
                                    Fonts.fontCache.clear()
                                } catch (t1: Throwable) {
                                    if (t1 is CancellationException) throw t1
                                    logException(6, t1)
                                }
                                it.onRefreshFinished()
                                it.activity.showError()
                            }
                        }
                    }
                } else {
                    filterFonts(search)
                }
            } catch (t: Throwable) {
                // Same handling as the background path for errors thrown while starting the search
                // or filtering.
                if (t is CancellationException) throw t
                logException(6, t)
                try {
                    Fonts.fontCache.clear()
                } catch (ignore: Throwable) {
                    if (ignore is CancellationException) throw ignore
                    logException(6, ignore)
                }
                onRefreshFinished()
                activity.showError()
            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate.
        outState.putString("FONT_SUBSET", fontSubset)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved subset wins over the detected language.
        fontSubset = savedInstanceState?.getString("FONT_SUBSET") ?: Fonts.detectFontLanguage()
        arguments?.takeIf { it.containsKey("argBrandKitContext") }?.let {
            // The argument is an ordinal into BrandKitContext.values().
            brandKitContext = BrandKitContext.values()[requireArgs().getInt("argBrandKitContext")]
        }
    }
    override fun onItemClick(position: Int, sender: View) {
        // The current list, which is either families or one family's variants.
        val family = items[position]
        if (family.variantKeys.size > 1) {
            expandedFamily = family
            // The false flag here differs from the true used when building fontCache.
            family.variantKeys.forEach { key -> family.variant(key, false)?.let { searchResults.add(it) } }
            tvFontFamily.text = family.name

            setItems(searchResults)
        } else if (brandKitContext.isPlaceholderSetup || isBusiness || isTeamMember
            || readBoolean(defaultPrefs(null), "prefsKeyPoweredUp") || isUpgraded) {
            // The family and context travel in the event, which is posted before the dialog is
            // dismissed.
            Event("cmdFontSelected", null, 0, null, family, brandKitContext).postDelayed(0L)
            dismiss()
        } else {
            activity.showUpgradeDialogForFontUses("Add Google font")
        }
    }
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFontLanguageSelected" -> {
                // The language picker is opened with this hashCode, so only its own answer is
                // handled; a null text keeps the current subset.
                if (event.value == hashCode()) {
                    fontSubset = event.text ?: fontSubset

                    // Clears the query so the reload shows the whole list in the new subset.
                    etSearch?.setText(null)
                    reloadItems()
                }
            }
        }
    }
    /** The language button: lets the user pick the font language; the pick comes back as "cmdFontLanguageSelected" for this picker. */
    fun showFontLanguages() {
        activity?.let { Fonts.showLanguagePicker(it, etSearch, true, hashCode()) }
    }

    /** The back button of a family's variant list: shows all families again, scrolled back to that family (setItems). */
    fun closeVariants() {
        // Emptying searchResults first lets setItems show the search bar and scroll back to
        // expandedFamily.
        searchResults.clear()
        reloadItems()
    }

    override fun onPause() {
        // Stops the font request thread before the fragment pauses.
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }

}
