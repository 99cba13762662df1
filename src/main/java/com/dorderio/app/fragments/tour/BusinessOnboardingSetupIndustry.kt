/*
 * Shows business industry options as a grid, with a search row that offers matching suggestions,
 * as one onboarding step. A pick from the grid (through selectedPositions) or from the search
 * suggestions lands in selectedIndustry, and a non-null value enables Next. submit saves the
 * chosen industry to the user details, logs it, and opens TemplateAutomationActivity with request
 * code 9201. When that activity returns OK, onActivityResult closes the hosting activity. The
 * typed query survives recreation through the "QUERY" bundle key and is written back into the
 * search field whenever that row is rebound.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.hideKeyboard
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.view.SuggestionAdapter
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.dorderio.app.model.IndustryOption

class BusinessOnboardingSetupIndustry : AccountSetupRecyclerScreen<IndustryOption>() {
    private val repository: Repository = Dorderio.repository
    override val screen = Screen.BUSINESS_ONBOARDING_SETUP_INDUSTRY
    /**
     * Backs isActive; disable sets it to false, and nothing in this class sets it back to true.
     */
    private var active = true
    override val isActive: Boolean
        get() = active
    /**
     * When true, the next delayed suggestion update is dropped and the flag is cleared, so exactly
     * one update is skipped.
     */
    private var skipNextUpdate = false
    /**
     * Holds the trimmed search text; it is restored in onCreate and pushed back into the field in
     * onRecycledAt.
     */
    private var query = ""

    fun canSkip() = shouldSkipWelcome()
    fun isSearchOnly() = false
    fun isDirectSelection() = true
    fun onRefreshRequested() {}
    fun getSectionCount() = 1
    /**
     * Gives an empty list while Cache.defaultIndustryOptions is null, so isEmptyList is true until
     * options arrive.
     */
    override fun getCache(): List<IndustryOption> = Cache.defaultIndustryOptions ?: emptyList()
    val isEmptyList get() = getCache().isEmpty()
    fun canSubmit() = isLoaded

    /**
     * Stays null until a choice is made; its value drives the enabled state of Next.
     */
    private val selectedIndustry = MutableStateFlow<IndustryOption?>(null)

    /**
     * Uses two columns on a phone in portrait and three in landscape or on a tablet.
     */
    override val defaultNumColumns get() = if (!isLandscape && !isTablet) 2 else 3

    // View type -2 is the search field row
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_industry_search
        else -> R.layout.item_business_type_option
    }

    /**
     * The argument is the view type, so -2 pairs the search row layout with SearchViewHolder.
     */
    override fun createViewHolder(sectionIndex: Int, v: View): BaseItemHolder {
        return when (sectionIndex) {
            -2 -> SearchViewHolder(v)
            else -> OptionViewHolder(v)
        }
    }

    fun itemId(position: Int, item: IndustryOption): Int? {
        return null
    }

    /**
     * On a null result it refreshes without new items and shows an error; on success it sets the
     * items before refresh, so the redraw shows the fetched list.
     */
    override fun refreshFromNetwork() {
        lifecycleScope.launchOnMain {
            val options = repository.getRootIndustryOptions()
            if (options == null) {
                refresh()
                showError()
            } else {
                setItems(options)
                refresh()
            }
        }
    }

    fun setChildVisibility(fragment: ScreenFragment, visible: Boolean) { showFragment(fragment, visible) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 9201 is the request code that submit uses, and only an OK result is acted on.
        if (requestCode == 9201 && resultCode == Activity.RESULT_OK) {
            if (data?.hasExtra("argOnboardingWorkspaceForCustomization") == true) {
                // The finished event is posted only when the returned intent carries the workspace
                // extra.
                Event("cmdFinishedBusinessOnboarding").postDelayed(0L)
            }

            activity?.setResult(resultCode)
            activity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the initial empty query when there is no saved state or no "QUERY" entry.
        query = savedInstanceState?.getString("QUERY") ?: query
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        val padding = dpToPx(12).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)

        // Every selection change redraws the list; the first selected position indexes
        // Cache.defaultIndustryOptions, the same list getCache returns, while an empty selection
        // leaves selectedIndustry as it was.
        selectedPositions.onEach {
            notifyDataSetChanged()

            if (it.isNotEmpty())
                selectedIndustry.value = Cache.defaultIndustryOptions?.get(it.first())
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Next is enabled exactly when an industry is chosen.
        selectedIndustry.onEach {
            setNextEnabled(it != null)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onEventMainThread(event: Event) = super.onEventMainThread(event)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("QUERY", query)
    }

    fun disable() {
        active = false
    }

    override fun submit() {
        if (!canSubmit()) return

        // Nothing happens unless the chosen option has a non-null value.
        val industry = selectedIndustry.value?.value
        if (industry != null) {
            setMainProgressVisibility(View.VISIBLE)

            // The reason is read once before the async call, so the analytics event and the intent
            // carry the same value.
            val reason = getReason()

            // On error only the progress indicator is hidden; on success the industry is logged,
            // and the "text" extra is built by turning hyphens into underscores before
            // snakeToTitle, e.g. "food-service" becomes "food_service" first.
            activity?.updateUserDetails(
                "company_industry" to industry,
                onError = {
                    setMainProgressVisibility(View.GONE)
                    true
                },
                onSuccess = {
                    Analytics.logEventWithData(
                        "company_industry",
                        mapOf("value" to industry, "reason" to reason)
                    )
                    setMainProgressVisibility(View.GONE)
                    val params = arrayOf(
                        "argOnboardingWorkspaceForCustomization" to industry,
                        "argReason" to reason,
                        "text" to industry.replace('-', '_').snakeToTitle()
                    )
                    val intent = activity?.let {
                        // The intent is null if the fragment has no activity, and then nothing is
                        // started.
                        AnkoInternals.createIntent(it, TemplateAutomationActivity::class.java, *params)
                    }
                    if (intent != null)
                        startActivityForResult(intent, 9201)
                }
            )
        }
    }

    inner class SearchViewHolder(v: View) : StaticViewHolder(v) {
        val searchField = v.findViewById<AutoCompleteTextView>(R.id.etSearch)
        /**
         * Lets the keyboard be hidden only after the first layout of this row.
         */
        var pendingKeyboardHide = true

        init {
            searchField.addTextChangedListener {
                query = it.trim()
                updateSearchAdapter(query)
            }

            searchField.setOnItemClickListener { parent, view, position, _ ->
                val picked = parent.getItemAtPosition(position)
                // Maps the picked label back to an option by the same label the suggestions use
                // (localised text, else title), searched in Cache.industryOptions, not in the grid
                // list.
                val option = Cache.industryOptions?.find { (it.nameRes?.getTextResource() ?: it.title) == picked }
                // The index is -1 when the option is not in the grid list or was not found.
                val index = option?.let { getCache().indexOf(it) } ?: -1
                // A suggestion that is not one of the listed options is picked as it is
                if (index >= 0)
                    onItemClick(index, view)
                else if (option != null)
                    selectedIndustry.value = option
            }

            // The IME action re-runs matching on the field's current trimmed text.
            searchField.setOnImeAction { updateSearchAdapter(searchField.getTrimmedText()) }
        }

        private fun updateSearchAdapter(query: String) {
            // Below two characters, the suggestions are cleared after 100 ms, but only if the
            // field is still under two characters, so typing during the delay is respected.
            if (query.length < 2) {
                runDelayed(100L) {
                    if (searchField.getTrimmedText().length < 2) {
                        searchField.setAdapter(null as SuggestionAdapter<String>?)
                        searchField.dismissDropDown()
                    }
                }
            } else {
                // Matches either the option's name or its localised text
                val typed = query
                // Typing "ca", for example, keeps options whose name or localised text contains
                // "ca" in any case and maps each to its display label.
                val suggestions = Cache.industryOptions?.asSequence()?.filter {
                    it.name?.contains(typed, ignoreCase = true) == true ||
                            it.nameRes?.getTextResource()?.contains(typed, ignoreCase = true) == true
                }?.map { it.nameRes?.getTextResource() ?: it.title }?.toList()

                // If Cache.industryOptions is null, the dropdown is left as it is.
                if (suggestions != null) {
                    runDelayed(100L) {
                        if (skipNextUpdate) {
                            skipNextUpdate = false
                        } else if (searchField.getTrimmedText() == query) {
                            val adapter = if (suggestions.isNotEmpty())
                                // The update is abandoned if the fragment has lost its activity.
                                SuggestionAdapter(activity ?: return@runDelayed, query, suggestions)
                            else
                                null

                            searchField.setAdapter(adapter)

                            if (adapter != null)
                                searchField.showDropDown()
                            else
                                searchField.dismissDropDown()
                        }
                    }
                }
            }
        }

        override fun onRecycledAt(position: Int) {
            // Rebinding restores the stored query, because a recycled row may have shown other
            // text.
            searchField.setText(query)

            if (pendingKeyboardHide)
                // The keyboard is hidden once after layout; later rebinds skip this because the
                // flag is cleared.
                onLaidOut(position) {
                    pendingKeyboardHide = false
                    activity?.hideKeyboard(searchField)
                }
        }
    }

    companion object
}
