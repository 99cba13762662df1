/*
 * Country-selection callback that writes the chosen country's display name into the label array
 * and rebuilds the handler's country spinner adapter from that array.
 */
package com.dorderio.app.utilities

import android.widget.ArrayAdapter
import com.dorderio.app.model.Country
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda

internal class MaoniCountrySelected(val claimCountryTypes: Array<String>, val handler: MaoniHandler) : Lambda<Unit>(1), (Country) -> Unit {
    override fun invoke(p1: Country) {
        // Writes into the caller's array in place, so index 1 must exist; a two-item array keeps
        // its first label and shows the chosen name second.
        claimCountryTypes[1] = p1.displayName()
        handler.countrySpinner?.apply {
            // If the context or its referent is gone, invoke returns before the adapter is set,
            // but the array change stays.
            val countriesAdapter: ArrayAdapter<String> =
                ArrayAdapter(handler.contextRef?.get() ?: return, R.layout.item_spinner, claimCountryTypes)

            countriesAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            adapter = countriesAdapter
        }
    }
}
