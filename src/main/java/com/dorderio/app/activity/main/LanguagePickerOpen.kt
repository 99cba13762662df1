/*
 * Opens the language picker dialog, but only while the shared loading flag is false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.DialogScreen
import kotlin.jvm.internal.Ref

internal class LanguagePickerOpen(
    private val languageLoading: Ref.BooleanRef,
    private val activity: SettingsActivity
) : () -> Unit {
    override fun invoke() {
        // Taps while loading are ignored.
        if (!languageLoading.element)
            activity.showDialog(DialogScreen.LANGUAGE_PICKER)
    }
}
