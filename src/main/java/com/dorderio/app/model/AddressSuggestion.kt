package com.dorderio.app.model

/**
 * One suggestion of the address autocomplete: its location id, the one-line [label] shown in the
 * list and the parts of the address it stands for.
 */
data class AddressSuggestion(
    val locationId: String,
    val label: String,
    val country: String?,
    val state: String?,
    val county: String?,
    val postalCode: String?,
    val city: String?,
    val district: String?,
    val street: String?,
    val houseNumber: String? = null
) {
    override fun toString() = label
}
