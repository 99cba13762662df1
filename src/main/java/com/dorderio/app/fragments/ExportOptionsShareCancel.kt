/*
 * Empty dialog callback given to the cancel label in ExportOptionsShare.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

internal object ExportOptionsShareCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
