/*
 * Shows any new value's string form as the preference summary.
 */
package com.dorderio.app.activity.main

import androidx.preference.Preference

private class SetupPreferencesValueSummary(private val preference: Preference) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        preference.summary = p1.toString()
    }
}
