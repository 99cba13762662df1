/*
 * Stateless shared handler that does nothing when its button is pressed.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object SuggestContactOkListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) = Unit
}
