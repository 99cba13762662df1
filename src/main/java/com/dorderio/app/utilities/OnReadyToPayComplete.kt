package com.dorderio.app.utilities

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Ends GooglePay's availability check (the isReadyToPay task): the loading progress goes, the
 * answer is kept in supportsGooglePay, and a device that supports Google Pay goes on to the
 * payment flow, as setupGooglePay does when support is already known. A cancelled check is left
 * to the cancellation listener.
 */
internal class OnReadyToPayComplete(private val googlePay: GooglePay) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        googlePay.toolbarActivity?.dismissProgressDialog()

        if (task.isCanceled)
            return

        val supported = task.isSuccessful && task.result == true
        googlePay.supportsGooglePay = supported

        if (supported)
            googlePay.startPaymentFlow()
    }
}
