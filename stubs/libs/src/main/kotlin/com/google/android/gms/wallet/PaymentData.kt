// Stands in for Google Pay's payment result (com.google.android.gms.wallet.PaymentData): the JSON that a
// successful payment returns, carried in the result Intent.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData internal constructor(private val json: String) {

    fun toJson(): String = json

    internal fun putInto(intent: Intent): Intent = intent.putExtra(EXTRA_PAYMENT_DATA, json)

    companion object {
        internal const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

        /** The payment data in a result Intent, or null when it holds none. */
        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let { PaymentData(it) }
    }
}
