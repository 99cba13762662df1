// Stands in for Google Pay's readiness request (com.google.android.gms.wallet.IsReadyToPayRequest).
package com.google.android.gms.wallet

class IsReadyToPayRequest private constructor(private val json: String) {

    fun toJson(): String = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}
