/*
 * Holds the print choices a server offers, read by Gson through the serialized names, and turns
 * each kind of raw option value into display text. Each Type constant formats a value either with
 * the shared lookup of a string resource, built from its own prefix and the value, or with a rule
 * of its own. Most of them fall back to brandKitId when the value is null or can't be localized.
 */
package com.dorderio.app.model

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import com.google.gson.annotations.SerializedName
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
data class PrintOptions(
    @SerializedName("product_types") val productTypes: List<String>? = null,
    @SerializedName("sub_product_types") val subProductTypes: List<String>? = null,
    @SerializedName("sizes") val sizes: List<String>? = null,
    @SerializedName("paper_formats") val paperSizes: List<String>? = null,
    @SerializedName("coating_types") val coatingTypes: List<String>? = null,
    @SerializedName("side_types") val sideTypes: List<String>? = null,
    @SerializedName("paper_types") val paperTypes: Map<String, List<String>>? = null,
    @SerializedName("color_types") val colorTypes: Map<String, List<String>>? = null,
    @SerializedName("shipments") val shippingMethods: List<ShippingMethod>? = null
) {
    enum class Type(private val titleId: Int) {
        PRODUCT_TYPE(R.string.select_a_product) {
            // Appends the bracketed "unfolded" text to the localized name of letterhead and flyer
            // products; a null from the default lookup is replaced by brandKitId.
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                val format = super.format(value, productType, brandKitId)
                if (format != null)
                    return if (value == PrintProduct.LETTERHEAD.type || value == PrintProduct.FLYER.type)
                        getString(R.string.s1_s2_in_brackets, format, getTextResource(R.string.unfolded))
                    else format

                return brandKitId
            }
        },
        SUB_PRODUCT_TYPE(R.string.order_printsub_product_typedefault) {
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                return if (value != null)
                    // Not localized: spaces become underscores and snakeToTitle builds the text
                    // from the result.
                    value.replace(' ', '_').snakeToTitle()
                else
                    brandKitId
            }
        },
        COATING_TYPE(R.string.select_a_paper_stock),
        COLOR(R.string.select_color) {
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                // Returns the raw value, with no brandKitId fallback when it is null.
                return value
            }
        },
        SIZE(R.string.select_size) {
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                return value ?: brandKitId
            }
        },
        PAPER_SIZE(R.string.select_size),
        PAPER_TYPE(R.string.paper_type) {
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                // The weight is the number before "-lb" when that is present, else the number
                // before "-gsm"; with neither, substringBefore gives an empty string to parse.
                val lb = value?.contains("-lb") == true
                val weight = when {
                    value == null -> null
                    lb -> value.substringBefore("-lb", "").parseIntOrNull()
                    else -> value.substringBefore("-gsm", "").parseIntOrNull()
                }

                if (weight == null)
                    // Values without a weight go through the default resource lookup.
                    return super.format(value?.replace('-', '_'), productType, brandKitId)

                // Bands for lb: 60–89 is standard, 90–100 premium and 101–130 prime, otherwise the
                // bare weight. Bands for gsm: 100–150 is standard, 151–249 premium and 250–350
                // prime, otherwise the bare weight. For example, "80-lb" gives standard and
                // "400-gsm" gives the formatted 400 plus " gsm".
                return when {
                    lb && (weight < 60 || weight > 130) -> weight.formatInt() + " lb"
                    lb && weight < 90 -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typestandard), getTextResource(R.string.paper_typestandard_weight_lb))
                    lb && weight <= 100 -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typepremium), getTextResource(R.string.paper_typepremium_weight_lb))
                    lb -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typeprime), getTextResource(R.string.paper_typeprime_weight_lb))
                    weight < 100 || weight > 350 -> weight.formatInt() + " gsm"
                    weight <= 150 -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typestandard), getTextResource(R.string.paper_typestandard_weight))
                    weight < 250 -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typepremium), getTextResource(R.string.paper_typepremium_weight))
                    else -> getString(R.string.s1_s2_in_brackets, getTextResource(R.string.paper_typeprime), getTextResource(R.string.paper_typeprime_weight))
                }
            }
        },
        SIDE_TYPE(R.string.printed_sides),
        QUANTITY(R.string.select_quantity) {
            override fun format(value: String?, productType: String?, brandKitId: String?): String? {
                // A non-null value must be an integer string, since String.toInt throws otherwise.
                return if (value != null) value.toInt().formatInt() else brandKitId
            }
        };

        /**
         * Looks up the string resource named nameLowercase plus the value in lower case with '-'
         * turned into '_'; for example, "Matte-UV" gives the suffix "matte_uv".
         */
        open fun format(value: String?, productType: String?, brandKitId: String?): String? {
            return value?.let {
                try {
                    getTextResource(getResourceId(nameLowercase + it.toLowerCaseUS().replace('-', '_'), "string"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e
                }
            }?.let {
                // A failed lookup is logged and replaced by brandKitId, as is a null value.
                if (it is Throwable) {
                    Logger2.logException(Exception("Unable to localize $value", it))
                    brandKitId
                } else
                    it as String
            } ?: brandKitId
        }
    }
}
