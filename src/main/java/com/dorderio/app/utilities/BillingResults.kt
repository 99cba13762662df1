package com.dorderio.app.utilities

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/** Whether the store reported success. */
fun BillingResult.isOk(): Boolean = responseCode == BillingClient.BillingResponseCode.OK
