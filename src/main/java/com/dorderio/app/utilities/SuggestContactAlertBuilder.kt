/*
 * Builds an Anko alert setup block with an OK button that has a no-op handler and a neutral
 * button, labelled with AppInfo.chromeVersion, that runs onContactClick.
 */
package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal fun SuggestContactAlertBuilder(onContactClick: () -> Unit): AlertBuilder<*>.() -> Unit = fun AlertBuilder<*>.() {
    positiveButton(android.R.string.ok, SuggestContactOkListener)
    neutralButton(getString(R.string.contact_s, AppInfo.chromeVersion), SuggestContactContactListener(onContactClick))
}
