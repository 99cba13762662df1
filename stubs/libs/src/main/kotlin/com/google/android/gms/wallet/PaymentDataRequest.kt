// Stands in for Google Pay's payment request (com.google.android.gms.wallet.PaymentDataRequest).
package com.google.android.gms.wallet

class PaymentDataRequest private constructor(private val json: String) {

    fun toJson(): String = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}
