/*
 * Starts a details transfer from the application context, with DetailsTransferResult handling the
 * response.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.utilities.transferDetails

internal class EnterAction(private val appContext: Context) : () -> Unit {
    override fun invoke() {
        appContext.transferDetails<Unit>(
            onSuccess = DetailsTransferResult
        )
    }
}
