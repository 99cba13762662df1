// Stands in for Google Pay's constants (com.google.android.gms.wallet.WalletConstants): the environments.
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}
