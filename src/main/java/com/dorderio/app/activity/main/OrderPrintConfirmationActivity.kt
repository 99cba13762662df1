/*
 * Shows the confirmation screen after a print order is placed: onCreate reads the order, shipping
 * method and discount from the intent, and the base class's onCreateFromBundle then fills the
 * views through the OrderPrintViews helpers. Analytics is logged once per fresh launch. Tapping
 * the order number's end icon copies the number to the clipboard, and Done closes the screen with
 * RESULT_OK. The two helpers at the end only take values and TextViews, so they hold no state
 * between calls.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import com.dorderio.core.base.getQuantityString
import com.dorderio.app.utilities.currencyFormat
import android.widget.TextView
import android.view.View
import android.view.MotionEvent
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.findTextInputLayout
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.nameLowercase
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_order_print_confirmation.*

class OrderPrintConfirmationActivity : ToolbarActivity() {
    override val layoutRes = R.layout.activity_order_print_confirmation

    lateinit var order: PrintOrder
    lateinit var shippingMethod: ShippingMethod
    // Null unless the intent carries DISCOUNT_CODE; a code alone does not show a discount line,
    // because a positive discountPercent is also needed.
    var discountCode: String? = null
    // The default of 0 is also the fallback used when DISCOUNT_PERCENT is absent from the intent.
    var discountPercent: Int = 0

    @SuppressLint("SetTextI18n")
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // Order details
        OrderPrintViews.bindOrderDetails(
            order = order,
            tvQuantity = tvQuantity,
            tvDescription = tvDescription
        )

        // Price details
        OrderPrintViews.bindPriceDetails(
            order = order,
            shippingMethod = shippingMethod,
            discountCode = discountCode,
            discountPercent = discountPercent,
            tvProductPrice = tvProductPrice,
            tvDiscountAmount = tvDiscountAmount,
            tvDiscount = tvDiscount,
            tvTaxAmount = tvTaxAmount,
            tvTax = tvTax,
            tvShippingMethod = tvShippingMethod,
            tvShippingPrice = tvShippingPrice,
            tvShippingTime = tvShippingTime,
            tvPrice = tvPrice
        )

        // Joins the two string resources with one space into a single message.
        tvMessage.text =
            "${getTextResource(R.string.thank_you_your_order_has_been_placed)} ${getTextResource(R.string.please_check_your_emails_for_order_confirmation_and_delivery_information)}"

        // When no custom color is returned, or the field has no enclosing TextInputLayout, the end
        // icon keeps its default tint.
        getCustomColorAdjusted()?.let {
            (tvOrderNumber.findTextInputLayout())?.setEndIconTintList(ColorStateList.valueOf(it))
        }

        // The order number is the id the payment step passes as "item" (read into itemName).
        tvOrderNumber.setText(itemName)

        // Tapping the end icon area selects the order number and copies it
        tvOrderNumber.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP &&
                event.x >= v.width - (v.height * .875)
            ) {
                // Select-all-on-focus is switched on just before focusing, so this focus selects
                // the whole number.
                tvOrderNumber.setSelectAllOnFocus(true)
                tvOrderNumber.requestFocus()
                // Posting lets the focus and selection take effect first; the flag is then reset
                // so later focus changes do not select everything. The tap zone is the last 0.875
                // × height pixels, e.g. a 400×56 field reacts to x ≥ 351.
                tvOrderNumber.post {
                    tvOrderNumber.setSelectAllOnFocus(false)
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText(null, tvOrderNumber.text))
                }
            }
            // The event is not consumed, so the field still handles the touch normally.
            false
        }

        // RESULT_OK tells the launching screen that the confirmation was dismissed normally.
        bDone.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read before super.onCreate, which runs onCreateFromBundle; the lateinit fields must
        // be set by then. A missing or unparsable extra falls back to an empty PrintOrder or
        // ShippingMethod rather than failing.
        order = intent.extras?.getExtra("argPrintOrder", PrintOrderTypeToken()) ?: PrintOrder()
        shippingMethod = intent.extras?.getExtra("argPrintShippingMethod", ShippingMethodTypeToken()) ?: ShippingMethod()
        discountCode = intent.getStringExtra("DISCOUNT_CODE")
        discountPercent = intent.getIntExtra("DISCOUNT_PERCENT", discountPercent)

        super.onCreate(savedInstanceState)

        // Runs only on first creation, so a recreated activity (e.g. after rotation) does not log
        // the order twice.
        if (savedInstanceState == null) {
            Analytics.logEventWithData("Order print confirmed", mutableMapOf<String, String?>().apply {
                put("country", order.countryCode ?: "unknown")
                put("product", order.productType ?: "unknown")
                put("sub_product", order.subProductType ?: "unknown")
                // Uses size when present, else paperSize.
                put("size", order.size ?: order.paperSize ?: "unknown")
                put("paper_type", order.paperType ?: "unknown")
                put("coating_type", order.coatingType ?: "unknown")
                put("color", order.color ?: "unknown")
                put("side_type", order.sideType ?: "unknown")
                put("copies", when (order.quantity) {
                    // Quantities are bucketed so the event carries a range, not an exact count:
                    // 150 gives "100-199", 0 or any negative value gives "0-9", and 10000 or more
                    // gives "10000+".
                    null -> "unknown"
                    in Int.MIN_VALUE until 10 -> "0-9"
                    in 10 until 20 -> "10-19"
                    in 20 until 50 -> "20-49"
                    in 50 until 100 -> "50-99"
                    in 100 until 200 -> "100-199"
                    in 200 until 500 -> "200-499"
                    in 500 until 1_000 -> "500-999"
                    in 1_000 until 2_000 -> "1000-1999"
                    in 2_000 until 5_000 -> "2000-4999"
                    in 5_000 until 10_000 -> "5000-9999"
                    else -> "10000+"
                })
                // Falls back to the lowercase service type when the method has no name.
                put("shipping_method", shippingMethod.run { name ?: serviceType?.nameLowercase ?: "unknown" })
                put("shipping_days", shippingMethod.run {
                    // "unknown" unless both bounds are set; min 3 and max 5 give "3-5", while 4
                    // and 4 give "4".
                    if (minDeliveryDays == null || maxDeliveryDays == null) "unknown" else {
                        val min = minDeliveryDays
                        val max = maxDeliveryDays

                        if (min == max)
                            "$min"
                        else
                            "$min-$max"
                    }
                })
                // Code with 15 percent logs "15"; a code with no positive percent logs "y"; no
                // code logs "n".
                put("discount", if (discountCode != null && discountPercent > 0) "$discountPercent" else discountCode?.run { "y" } ?: "n")
            })
        }
    }

    // Subclassing TypeToken keeps PrintOrder as the type argument at runtime, so getExtra is told
    // which type to read.
    class PrintOrderTypeToken : TypeToken<PrintOrder>()
    class ShippingMethodTypeToken : TypeToken<ShippingMethod>()

    companion object {
        const val NO_REQUEST_CODE = 0
    }
}

/** How many copies are printed, and of what (the quote's title, else the product type). */
fun OrderPrintViews.bindOrderDetails(order: PrintOrder, tvQuantity: TextView, tvDescription: TextView) {
    // A missing quantity shows as 0.
    tvQuantity.text = (order.quantity ?: 0).toString()
    tvDescription.text = order.quote?.title ?: order.productType
}

/**
 * The price lines of [order]: the product's price for the chosen options and quantity, the
 * discount of [discountCode] ([discountPercent] off the product; hidden without one), the
 * shipping method with its price and delivery time, and the total ([orderTotal]). The order
 * carries no tax amount, so the tax lines stay hidden.
 */
fun OrderPrintViews.bindPriceDetails(
    order: PrintOrder,
    shippingMethod: ShippingMethod,
    discountCode: String?,
    discountPercent: Int,
    tvProductPrice: TextView,
    tvDiscountAmount: TextView,
    tvDiscount: TextView,
    tvTaxAmount: TextView,
    tvTax: TextView,
    tvShippingMethod: TextView,
    tvShippingPrice: TextView,
    tvShippingTime: TextView,
    tvPrice: TextView
) {
    // One formatter, chosen by the quote's currency code, is used for every amount below so all
    // lines share a currency.
    val format = currencyFormat(order.quote?.currencyCode)
    val productPrice = productPrice(order)

    // A null product price leaves the text empty.
    tvProductPrice.text = productPrice?.let { format.format(it) }

    // Both discount views share one visibility, so the label and amount appear or vanish together.
    val hasDiscount = discountCode != null && discountPercent > 0
    tvDiscount.visibility = if (hasDiscount) View.VISIBLE else View.GONE
    tvDiscountAmount.visibility = if (hasDiscount) View.VISIBLE else View.GONE
    if (hasDiscount) {
        tvDiscount.text = "$discountCode (-$discountPercent%)"
        // The amount is productPrice × percent / 100, e.g. 40.0 at 15 percent gives 6.0, shown
        // with a leading minus; a null price gives zero.
        tvDiscountAmount.text = "-" + format.format((productPrice ?: 0.0) * discountPercent / 100.0)
    }

    tvTax.visibility = View.GONE
    tvTaxAmount.visibility = View.GONE

    tvShippingMethod.text = shippingMethod.name
    // A missing shipping price is shown as zero.
    tvShippingPrice.text = format.format(shippingMethod.price ?: 0.0)
    // Each bound falls back to the other when missing, and to 0 when both are missing; with min 3
    // and max 5 the call receives 5 as the plural count and 3 as the argument.
    tvShippingTime.text = getQuantityString(
        R.plurals.p_get_it_in_d2_to_d1_business_days,
        shippingMethod.maxDeliveryDays ?: shippingMethod.minDeliveryDays ?: 0,
        shippingMethod.minDeliveryDays ?: shippingMethod.maxDeliveryDays ?: 0
    )

    // The total text stays empty when orderTotal returns null.
    tvPrice.text = orderTotal(order, shippingMethod, discountPercent)?.let { format.format(it) }
}
