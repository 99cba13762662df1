/*
 * Describes a print order as Gson maps it to and from JSON, with a nested Project for the document
 * being printed. The country is stored lowercase under "country" and exposed uppercase through
 * countryCode and setCountryCode. toJson builds a request body by dropping the id, options,
 * pricing, empty strings and the project's encoded id, while clone rebuilds the order from the
 * same JSON form. The pricing entries feed sequenceOfPricingByQuantity, which narrows them to the
 * cheapest matching product, and quantityOptions lists that product's quantities.
 */
package com.dorderio.app.model

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.toJson as jsonOf
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toUpperCaseUS
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class PrintOrder (
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("product_uid")
    var productId: String? = null,
    @SerializedName("country")
    private var countryCodeLowerCase: String? = null,
    @SerializedName("product_type")
    var productType: String? = null,
    @SerializedName("sub_product_type")
    var subProductType: String? = null,
    @SerializedName("coating_type")
    var coatingType: String? = null,
    @SerializedName("color_type")
    var color: String? = null,
    @SerializedName("size")
    var size: String? = null,
    @SerializedName("paper_format")
    var paperSize: String? = null,
    @SerializedName("paper_type")
    var paperType: String? = null,
    @SerializedName("side_type")
    var sideType: String? = null,
    @SerializedName("quantity")
    var quantity: Int? = null,
    @SerializedName("recipient_address")
    var recipientAddressId: Long? = null,
    @SerializedName("billing_address")
    var billingAddressId: Long? = null,
    @SerializedName("file")
    var fileUrl: String? = null,
    @SerializedName("options")
    val options: PrintOptions? = null,
    @SerializedName("product_options")
    var pricing: List<PrintOrderItem>? = null,
    @SerializedName("project")
    val project: Project? = null,
    @SerializedName("quote")
    var quote: PriceCurrency? = null
    ) : Cloneable {

    @StabilityInferred(parameters = 0)
    class Project (
        @SerializedName("encoded_id")
        var id: String? =  null,
        @SerializedName("pages")
        val pages: List<Long>? = null,
        @SerializedName("is_parsed_pdf")
        var pdf: Boolean? = false,
    ) {
        /** [pdf], [id] and [pages] under the names the order screens use */
        var parsedPdf: Boolean?
            get() = pdf
            set(value) { pdf = value }
        var encodedId: String?
            get() = id
            set(value) { id = value }
        val pageIds: List<Long>? get() = pages

        /**
         * Value equality over id, pages and pdf. hashCode below combines the same three fields, so
         * equal projects hash alike, and a null field contributes 0.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Project) return false

            val b = other as Project

            if (this.id != b.id) return false
            if (this.pages != b.pages) return false
            if (this.pdf != b.pdf) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + pages.hashCode()
            result = 31 * result + pdf.hashCode()
            return result
        }

        override fun toString(): String {
            return "Project(id=$id, pages=$pages, pdf=$pdf)"
        }
    }

    companion object

    /** Key of the order's file download (its notification and cancellation id): the order's id */
    val downloadKey: String? get() = id

    /**
     * [pricing] as the list Gson reads it into, to be emptied or refilled in place (the order screen
     * hands the order back without it and puts cached entries back); null without pricing.
     */
    val prices: MutableList<PrintOrderItem>? get() = pricing as? MutableList<PrintOrderItem>

    /**
     * Setting "De" stores "de", which reads back here as "DE".
     */
    val countryCode: String?
        get() = countryCodeLowerCase?.toUpperCaseUS()

    fun setCountryCode(countryCode: String?) {
        this.countryCodeLowerCase = countryCode?.toLowerCaseUS()
    }

    /**
     * Serializes the order and parses the JSON back into a new PrintOrder; the !! throws if
     * parsing yields null.
     */
    public override fun clone(): Any = jsonOf(this).fromJsonOrNull<PrintOrder>()!!

    /**
     * Identity equality, which also accepts a PrintOrderItem whose own equals accepts this order;
     * hashCode stays identity-based.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other as? PrintOrderItem)?.equals(this) ?: false
    }

    override fun hashCode(): Int = super.hashCode()

    /**
     * Removes each key whose value reads as an empty string. The "-" fallback applies only to a
     * missing key, so non-empty values stay.
     */
    fun toJson(): JSONObject = JSONObject(jsonOf(this)).also { json ->
        json.remove("id")
        json.remove("options")
        json.remove("product_options")
        // The keys are copied into a list first, so the removals happen outside the iteration over
        // the object's live key set.
        json.keys().asSequence().toList(). forEach { key ->
            if (json.optString(key, "-").isEmpty())
                json.remove(key)
        }
        // Only the nested project's encoded_id is dropped; its pages and is_parsed_pdf flag stay.
        json.optJSONObject("project")?.remove("encoded_id")
    }

    /**
     * Lists quantities in pricing order, and is empty when there is no pricing or no matching
     * entry.
     */
    val quantityOptions: List<Int?>
        get() = sequenceOfPricingByQuantity?.map { it.quantity }?.toList() ?: emptyList()

    // Pricing entries that have a quantity and apply to this order, limited to the product with the lowest price
    val sequenceOfPricingByQuantity: Sequence<PrintOrderItem>?
        get() {
            val pricingByQuantity = pricing?.
                asSequence()?.
                    filter { it.quantity != null && it.appliesTo(this) }
            // An entry with no price counts as Double.MAX_VALUE, so any priced entry wins.
            // Example: (p1, qty 100, 20.0), (p2, qty 100, 15.0) and (p2, qty 250, 30.0) pick p2,
            // which leaves 100 and 250 for quantityOptions. The sequence is lazy, so the filter
            // and appliesTo run again on each pass.
            val productId = pricingByQuantity?.minByOrNull { it.price ?: Double.MAX_VALUE }?.productId
            return pricingByQuantity?.filter { it.productId == productId }
        }

    override fun toString(): String =
        "PrintOrder(" +
                "id=$id, " +
                "productId=$productId, " +
                "countryCodeLowerCase=$countryCodeLowerCase, " +
                "productType=$productType, " +
                "subProductType=$subProductType, " +
                "coatingType=$coatingType, " +
                "color=$color, " +
                "size=$size, " +
                "paperSize=$paperSize, " +
                "paperType=$paperType, " +
                "sideType=$sideType, " +
                "quantity=$quantity, " +
                "recipientAddressId=$recipientAddressId, " +
                "billingAddressId=$billingAddressId, " +
                "fileUrl=$fileUrl, " +
                "options=$options, " +
                "pricing=$pricing, " +
                "project=$project, " +
                "quote=$quote)"
}
