/*
 * A dialog callback, shared as one instance, that does nothing when invoked.
 */
package com.dorderio.app.fragments.template

import android.content.DialogInterface

object CreateProjectCancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) { }
}
