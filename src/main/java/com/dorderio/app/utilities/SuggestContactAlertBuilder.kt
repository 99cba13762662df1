package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import org.jetbrains.anko.a_2

/**
 * Builds the alert with an OK button and a contact button labelled with the Chrome version.
 */
internal fun SuggestContactAlertBuilder(onContactClick: () -> Unit): a_2.() -> Unit = fun a_2.() {
    d(android.R.string.ok, SuggestContactOkListener)
    e(getString(R.string.contact_s, AppInfo.chromeVersion), SuggestContactContactListener(onContactClick))
}
