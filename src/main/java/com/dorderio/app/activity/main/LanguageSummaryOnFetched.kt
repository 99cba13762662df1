/*
 * Sets the preference summary to a fetched language's native name and marks loading as finished.
 */
package com.dorderio.app.activity.main

import androidx.preference.Preference
import com.dorderio.app.model.Language
import kotlin.jvm.internal.Ref

internal class LanguageSummaryOnFetched(
    private val changeLanguage: Preference?,
    private val languageLoading: Ref.BooleanRef
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        changeLanguage?.summary = (p1 as Language).nativeName
        // Clearing this lets a LanguagePickerOpen holding the same flag open the picker.
        languageLoading.element = false
    }
}
