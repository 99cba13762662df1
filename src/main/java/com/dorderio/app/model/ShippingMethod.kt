/*
 * Holds one shipping option read by Gson from snake_case keys, with every field nullable and null
 * by default, plus a comparison of its terms.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

data class ShippingMethod(
    @SerializedName("promise_uid")
    val uid: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("price")
    val price: Double? = null,

    @SerializedName("min_delivery_days")
    val minDeliveryDays: Int? = null,

    @SerializedName("max_delivery_days")
    val maxDeliveryDays: Int? = null,

    @SerializedName("service_type")
    val serviceType: ServiceType? = null
) {
    /**
     * Compares every field except uid, so options with different promise ids but equal terms
     * match; a null argument gives false.
     */
    fun isSameAs(method: ShippingMethod?) =
        method != null && method.name == name && method.price == price && method.minDeliveryDays == minDeliveryDays &&
        method.maxDeliveryDays == maxDeliveryDays && method.serviceType == serviceType

    enum class ServiceType {
        NORMAL,
        EXPRESS,
    }
}
