package com.dorderio.app.utilities

import com.android.billingclient.api.c

/**
 * Runs the optional follow-up once verification completes, whatever the result.
 */
class VerifyPurchaseHandler(
    private val andDo: (() -> Unit)?
) : (c) -> Unit {

    override fun invoke(result: c) {
        andDo?.invoke()
    }
}
