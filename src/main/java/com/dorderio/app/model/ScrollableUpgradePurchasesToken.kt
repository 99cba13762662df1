/*
 * Captures the List<Purchase> type so toTypedJson in LimitedOffer.show can serialize purchases.
 */
package com.dorderio.app.model

import com.android.billingclient.api.Purchase
import com.google.gson.reflect.TypeToken

class ScrollableUpgradePurchasesToken : TypeToken<List<Purchase>>()
