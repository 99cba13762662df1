/*
 * Shows countries in a full-height sheet and reports the one the user picks. The list is loaded
 * once and kept in countries, limited to the codes in the "argCountryCodes" argument when one is
 * given. The search field filters that kept list by name. Rows whose code is "DISABLED" use a
 * separate view holder and ignore taps. Any other tap posts a cmdCountrySelected event and closes
 * the sheet. The close button, the search field and the disabled rows are handed to countryPicker.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.countryPicker
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogScreenFragment
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.customTitle
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.dialog_country_picker.*
import com.dorderio.core.util.CirclePlacer

class CountryPicker : RecyclerDialogScreenFragment<Country>() {
    companion object {}

    override val screenName = "Country Picker"

    override val dialogType = DialogScreenFragment.Type.SHEET
    override val isSheetFullHeight: Boolean
        get() = true

    override val layoutRes = R.layout.dialog_country_picker
    val isSearchHidden: Boolean
        get() = false

    /**
     * Stores getCache's result and is the base that filter searches. It stays null until a load
     * returns a list.
     */
    private var countries: List<Country>? = null

    /**
     * On a load failure, the lambda passed to getCountries shows an error toast and closes the
     * dialog. A null load is not stored and yields an empty list, so the next call tries to load
     * again.
     */
    override fun getCache(): List<Country> =
        countries ?: Country.getCountries(activity) {
            showFragmentToastRes(R.string.terrible_failure)
            dismiss()
        }.let { countries ->
            val countryCodes = arguments?.getStringArrayList("argCountryCodes")

            (if (countryCodes == null) countries else
                countries?.filterTo(ArrayList()) { it.code in countryCodes }
            ).also {
                this.countries = it
            } ?: listOf()
        }

    override fun getItemLayoutId(position: Int) = R.layout.item_country

    override fun getItemViewType(position: Int): Int {
        // Rows coded "DISABLED" get view type 1, which createViewHolder maps to
        // DisabledViewHolder.
        return if (items[position].code == "DISABLED") 1 else 0
    }

    fun updateExpandedView() {}

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        countryPicker.button.close.set(bClose)
        countryPicker.textField.search.set(etSearch)

        val countryCodes = arguments?.getStringArrayList("argCountryCodes")
        // Short lists of countries are shown without a search field
        if (countryCodes != null && countryCodes.size < 16)
            rlSearch.visibility = View.GONE
        else {
            dialog?.window?.setSoftInputMode(2)

            with(etSearch) {
                addAfterTextListener { s, _, _, _ ->
                    filter(s.toString())
                }

                clearFocusOnImeAction()
            }

            bClose.setOnClickListener { dismiss() }
        }

        // The title is shown only when customTitle returns a non-empty string.
        customTitle(this)?.takeIf { it.isNotEmpty() }?.let {
            tvTitle.text = customTitle(this)
            tvTitle.visibility = View.VISIBLE
        }
    }

    override fun onItemClick(position: Int, v: View) {
        val item = items[position]

        // Taps on DISABLED rows do nothing, and the dialog stays open.
        if (item.code != "DISABLED") {
            Event("cmdCountrySelected", item).postDelayed(0)
            dismiss()
        }
    }

    private fun filter(text: String) {
        with(countries) {
            // Empty text, or no list loaded yet, falls back to the full cached list. Otherwise
            // names are matched without regard to case, so "ger" keeps both "Germany" and
            // "Algeria".
            if (text.isEmpty() || this == null) refreshFromCache()
            else {
                val filtered = ArrayList<Country>()
                for (item in this) {
                    if (item.name.contains(text, true)) filtered += item
                }
                setItems(filtered)
            }
        }
    }

    override fun createViewHolder(type: Int, v: View): RecyclerViewHolder<Country> {
        return if (type == 1) DisabledViewHolder(v) else CountryViewHolder(v)
    }

    inner class CountryViewHolder(v: View) : RecyclerDialogScreenFragment<Country>.ItemViewHolder(v) {
        val flagView = itemView.findViewById<ImageView>(R.id.ivFlag)
        val nameView = itemView.findViewById<TextView>(R.id.tvName)

        override fun bind(position: Int, item: Country) {
            // The flag drawable is found by name, so code "DE" gives flag_de. US lowercasing keeps
            // that name the same whatever the device locale.
            CirclePlacer.setImage(flagView, getResourceId("flag_${item.code.toLowerCaseUS()}", "drawable"))
            nameView.text = item.name
        }
    }

    inner class DisabledViewHolder(v: View) : RecyclerDialogScreenFragment<Country>.ItemViewHolder(v) {
        val nameView = itemView.findViewById<TextView>(R.id.tvName)

        override fun bind(position: Int, item: Country) {
            // Hands the row view and its code to countryPicker.
            countryPicker.button.set(itemView, item.code)
            nameView.text = item.name
        }

        init {
            // Disabled rows are drawn with no background drawable.
            itemView.background = null
        }
    }
}
