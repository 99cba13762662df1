/*
 * Handles a pick from the state list by index. It stores the chosen code in the field's tag and
 * shows the name and code through s1_s2_in_brackets.
 */
package com.dorderio.app.activity.main

import android.widget.EditText
import com.dorderio.core.base.getString
import com.dorderio.presentations.R

private class StateSelectionListener(
    private val stateEntries: List<Map.Entry<String, String>>,
    private val stateView: EditText,
    private val activity: OrderPrintAddressActivity
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val (code, name) = stateEntries[which]
        // The tag is set even when stateTextWatcher is null; in that case the text is left
        // unchanged.
        stateView.tag = code

        activity.stateTextWatcher?.let { slw ->
            stateView.removeTextChangedListener(slw)
            stateView.setText(getString(R.string.s1_s2_in_brackets, name, code))
            stateView.addTextChangedListener(slw)
        }
    }
}
