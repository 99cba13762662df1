/*
 * Cancel handler of ArchiveProjectAlert; pressing it runs no code.
 */
package com.dorderio.app.model

import android.content.DialogInterface

internal object ArchiveProjectCancel : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {}
}
