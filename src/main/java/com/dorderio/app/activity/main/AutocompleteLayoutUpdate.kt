/*
 * When the typed address still matches the query this action was built with, shows the
 * autocomplete progress indicator, widens the address field's end padding so its text clears the
 * button and the indicator, and starts loading suggestions for the query and country code. It
 * takes no arguments and reads the current text only when run. If the text has changed by then,
 * the run does nothing.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import androidx.core.view.MarginLayoutParamsCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.core.view.Button

/**
 * Updates the layout of the autocomplete field to accommodate the progress bar.
 */
internal class AutocompleteLayoutUpdate(
    private val query: String,
    private val activity: OrderPrintAddressActivity,
    private val countryCode: String
) : () -> Unit {
    override fun invoke() {
        val text = activity.findViewById<AutoCompleteEditText>(ViewIds.etAddress)

        // Compares against the trimmed current text, so a query the user has since edited shows no
        // indicator and sends no request.
        if (query == text.getTrimmedText()) {
            activity.findViewById<View>(ViewIds.progressAutocomplete).setVisibilityWithTint(View.VISIBLE)

            activity.findViewById<AutoCompleteEditText>(ViewIds.etAddress).apply {
                // End padding = button width + button end margin + indicator width + indicator end
                // margin, with a margin counted as 0 when the layout params are not
                // MarginLayoutParams; e.g. 120 + 8 + 48 + 8 = 184 px.
                setPaddingRelative(
                    paddingStart,
                    paddingTop,
                    activity.findViewById<Button>(ViewIds.bEnterFullAddress).width +
                            ((activity.findViewById<Button>(ViewIds.bEnterFullAddress).layoutParams as? ViewGroup.MarginLayoutParams)
                                ?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0) +
                            activity.findViewById<View>(ViewIds.progressAutocomplete).width +
                            ((activity.findViewById<View>(ViewIds.progressAutocomplete).layoutParams as? ViewGroup.MarginLayoutParams)
                                ?.let { MarginLayoutParamsCompat.getMarginEnd(it) } ?: 0),
                    paddingBottom
                )
            }

            // autocompleteSuggestions is called here, and its result is handed to doAsync with the
            // activity's lifecycleScope and ioDispatcher.
            activity.doAsync(activity.lifecycleScope, ioDispatcher, activity.autocompleteSuggestions(query, countryCode))
        }
    }
}
