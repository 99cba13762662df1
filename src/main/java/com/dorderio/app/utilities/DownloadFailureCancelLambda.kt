/*
 * A stateless cancel action for the failure dialog that does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object DownloadFailureCancelLambda : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) = Unit
}
