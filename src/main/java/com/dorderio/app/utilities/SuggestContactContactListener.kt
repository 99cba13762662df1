/*
 * Dialog button handler that ignores the dialog and only runs the stored onContactClick.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal class SuggestContactContactListener(private val onContactClick: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(c: DialogInterface) {
        onContactClick()
    }
}
