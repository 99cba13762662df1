package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A postal address saved on the server ("business/address") for print orders */
class Address(
    @SerializedName("id")
    var id: Long = 0L,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("line1")
    var line1: String? = null,
    @SerializedName("line2")
    var line2: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("postcode")
    var postcode: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("country_code")
    var countryCode: String? = null,
    /** The saved billing address that goes with this (delivery) address */
    @SerializedName("billing_address_id")
    var billingAddressId: Long? = null
) {

    /** One line for display, e.g. "Jane Doe, 1 Main St, Springfield 12345, US" */
    override fun toString(): String =
        listOf(name, line1, line2, listOfNotNull(city, postcode).joinToString(" "), state, countryCode)
            .filterNot { it.isNullOrBlank() }
            .joinToString(", ")
}
