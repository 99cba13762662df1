package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The quote of a print order: what it is for ([title]) and the currency its prices are in.
 */
data class PriceCurrency(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("currency")
    val currencyCode: String? = null
)
