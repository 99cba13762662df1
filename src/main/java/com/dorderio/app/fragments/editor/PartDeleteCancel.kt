/*
 * A no-op cancel handler that leaves the project unchanged.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

internal object PartDeleteCancel : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
