/*
 * On dismiss, invokes onFailure with offline true; a null onFailure is skipped.
 */
package com.dorderio.app.utilities

class ChangeCompanyListFailedOnDismiss(private val onFailure: ((offline: Boolean) -> Unit)?) : () -> Unit {

    override fun invoke() {
        onFailure?.invoke(true)
    }

}
