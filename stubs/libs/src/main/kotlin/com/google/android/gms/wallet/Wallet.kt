// Stands in for Google Pay's entry point (com.google.android.gms.wallet.Wallet and Wallet.WalletOptions).
// Google Pay isn't available here: the client it gives answers "not ready to pay" and never pays.
package com.google.android.gms.wallet

import android.app.Activity

object Wallet {

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient = PaymentsClient(activity, options)

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int): Builder {
                this.environment = environment
                return this
            }

            fun build() = WalletOptions(environment)
        }
    }
}
