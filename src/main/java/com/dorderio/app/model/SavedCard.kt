package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A payment card the payment provider keeps for the user ("cards" of the customer's sources). */
class SavedCard(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("brand")
    val brand: String? = null,
    @SerializedName("last4")
    val last4: String = "",
    @SerializedName("exp_month")
    val expiryMonth: Int = 0,
    @SerializedName("exp_year")
    val expiryYear: Int = 0
)
