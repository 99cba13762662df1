// Stands in for Google Pay's client (com.google.android.gms.wallet.PaymentsClient). No Google Pay service
// exists here: the device is never ready to pay, and a payment request fails with "API not connected".
package com.google.android.gms.wallet

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor(val activity: Activity, val options: Wallet.WalletOptions) {

    /** Always false: there is no Google Pay to pay with. */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)

    /** Always fails: no payment data can be had without Google Pay. */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available")))
}
