/*
 * Collects the company's country and business category during the tour and saves them to the
 * user's details. On creation it fills the country from `countryCode` and, when the cache holds a
 * saved industry, loads categories off the main thread to fill the industry spinner. The spinners
 * never open their own dropdowns: touching one posts an event that asks for a selector, and the
 * choice comes back through `onEventMainThread`. `commit` sends whatever was last shown to
 * `updateUserDetails` and runs the caller's continuation only on success.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.loadBusinessCategoriesIfNeeded
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.uiThread
import com.dorderio.presentations.R

class BrandKitCompanyCategory : ScreenFragment(), TourPage {

    override val screen: Screen = Screen.BRAND_KIT_CATEGORY

    override fun getLayoutRes(): Int =
        R.layout.fragment_brand_kit_category

    /**
     * Both start null and are set only by `showCountry` and `showCategory`; `commit` sends an
     * empty string for either one still unset.
     */
    private var selectedCountry: Country? = null
    private var selectedCategory: BusinessCategory? = null

    override fun commit(andDo: () -> Unit) {
        // The visible progress view acts as a busy flag, so repeated commits are ignored while a
        // save is pending. It is hidden again only on error, so on success it stays up while
        // `andDo` runs.
        if (view?.findViewById<View>(R.id.progressMain)?.isVisible != true) {
            setMainProgressVisibility(View.VISIBLE)

            val industry = selectedCategory?.alias ?: ""

            activity?.updateUserDetails(
                "country_code" to (selectedCountry?.code ?: ""),
                "company_industry" to industry,
                onError = { _ ->
                    setMainProgressVisibility(View.GONE)
                    true
                }
            ) {
                // Analytics is tracked only when a category was chosen, so an empty alias is saved
                // but not tracked.
                if (industry.isNotEmpty())
                    Analytics.track("company_industry", mapOf("value" to industry))

                andDo()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        // When a country code is available, its country is fetched and shown as the preselected
        // country.
        countryCode?.let { code ->
            activity?.fetchCountry(code) {
                showCountry(it)
            }
        }

        // Uses the first saved `company_industry` value to preselect a category, and shows
        // progress until the lookup finishes.
        Cache.details?.get("company_industry")?.firstOrNull()?.let { industry ->
            setMainProgressVisibility(View.VISIBLE)

            launchAsync(this@BrandKitCompanyCategory, lifecycleScope, ioDispatcher) {
                // If `weakRef` no longer yields an activity, loading is skipped and the search
                // runs over whatever `Cache` already holds.
                weakRef.get()?.activity?.let { loadBusinessCategoriesIfNeeded(it) }

                // The search matches by alias over the flattened categories plus
                // `BusinessCategory.extra`. With no match the progress is hidden and the spinner
                // is left unchanged.
                val category = (Cache.flatBusinessCategories + BusinessCategory.extra)
                    .firstOrNull { it.alias == industry }

                uiThread {
                    setMainProgressVisibility(View.GONE)
                    category?.let { showCategory(it) }
                }
            }
        }

        // Returning true consumes every touch, so the spinner never opens itself. A down press
        // with window focus asks for the country selector instead.
        view!!.findViewById<Spinner>(R.id.sCountry).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN && v.hasWindowFocus()) {
                Event("cmdShowCountrySelector").postDelayed(0L)
            }
            return@setOnTouchListener true
        }

        view!!.findViewById<Spinner>(R.id.sIndustry).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN && v.hasWindowFocus()) {
                Event("cmdShowCategorySelector").postDelayed(0L)
            }
            return@setOnTouchListener true
        }
    }

    /**
     * Receives selector results; the payload is cast to the type implied by the command, and other
     * commands are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCountrySelected" -> showCountry(event.payload as Country)
            "cmdCategorySelected" -> showCategory(event.payload as BusinessCategory)
        }
    }

    /**
     * The adapter holds only the chosen name, so the spinner displays exactly that one entry.
     */
    private fun showCountry(country: Country) {
        selectedCountry = country

        view?.findViewById<Spinner>(R.id.sCountry)?.let { sCountry ->
            sCountry.adapter = ArrayAdapter<String>(
                activity ?: return,
                R.layout.item_spinner,
                arrayOf(country.name)
            ).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    /**
     * A category without a title still becomes the selection, but the spinner shows the error
     * string.
     */
    private fun showCategory(category: BusinessCategory) {
        category.id

        selectedCategory = category

        view?.findViewById<Spinner>(R.id.sIndustry)?.let { sIndustry ->
            sIndustry.adapter = ArrayAdapter<String>(
                activity ?: return,
                R.layout.item_spinner,
                arrayOf(category.title ?: getTextResource(R.string.error))
            ).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }
}
