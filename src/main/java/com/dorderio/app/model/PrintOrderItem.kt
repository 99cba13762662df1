package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * One priced product option of a print order: a product with its options and a quantity, its price per copy
 * ([price]) and its total ([amount]) in [currency]. An option left out (null) fits any choice of the order.
 */
class PrintOrderItem(
    @SerializedName("product_uid")
    val productId: String? = null,
    @SerializedName("product_type")
    val productType: String? = null,
    @SerializedName("sub_product_type")
    val subProductType: String? = null,
    @SerializedName("coating_type")
    val coatingType: String? = null,
    @SerializedName("color_type")
    val color: String? = null,
    @SerializedName("size")
    val size: String? = null,
    @SerializedName("paper_format")
    val paperSize: String? = null,
    @SerializedName("paper_type")
    val paperType: String? = null,
    @SerializedName("side_type")
    val sideType: String? = null,
    @SerializedName("quantity")
    val quantity: Int? = null,
    @SerializedName("price")
    val price: Double? = null,
    @SerializedName("amount")
    val amount: Double? = null,
    @SerializedName("currency")
    val currency: String? = null
) {
    /** Whether this entry prices the options chosen in [order], whatever its quantity. */
    fun appliesTo(order: PrintOrder): Boolean =
        fits(productType, order.productType) && fits(subProductType, order.subProductType) &&
            fits(coatingType, order.coatingType) && fits(color, order.color) && fits(size, order.size) &&
            fits(paperSize, order.paperSize) && fits(paperType, order.paperType) && fits(sideType, order.sideType)

    /** An order equals this entry when the entry prices its options and its quantity. */
    override fun equals(other: Any?): Boolean = when (other) {
        is PrintOrder -> appliesTo(other) && quantity == other.quantity
        else -> this === other
    }

    override fun hashCode(): Int = System.identityHashCode(this)

    private fun fits(option: String?, chosen: String?) = option == null || option == chosen
}
