/*
 * Shows a print order's shipping methods as a horizontal, selectable list and hands the chosen one
 * to payment, building on the address screen's base class. With an address set, refreshOrder fills
 * the list. Without one, the form is filled and addresses are fetched for the order's country. A
 * click updates the shared shippingMethod, redraws the old and new rows and refreshes the price
 * summary. proceedToPayment logs the method and starts the payment screen with the order, address
 * and method as JSON.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals

class OrderPrintDeliveryActivity : OrderPrintAddressActivity() {
    override val layoutRes = R.layout.activity_order_print_delivery
    override fun emptyViewLayoutId() = R.layout.item_shipping_method_empty

    override fun getShippingMethods() = order.options?.shippingMethods ?: listOf()

    override fun getItemLayoutId(viewType: Int) = R.layout.item_shipping_method

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start is tracked, so recreation after rotation or process restore does not
        // log the screen twice.
        if (savedInstanceState == null) Analytics.trackScreen("Order print delivery", true, true)
        GooglePay.init(this, Stripe.printStripeKey)
    }

    override fun onCreateFromBundle(state: Bundle?) {
        super.onCreateFromBundle(state)

        if (address != null)
            refreshOrder()
        else {
            fillFormWithAddress()
            // The order must already carry a country code here, since the !! throws on null.
            fetchAddressesForCountry(order.countryCode!!)
        }
    }

    override fun setupRecycler(savedInstanceState: Bundle?) {
        super.setupRecycler(savedInstanceState)
        (layoutManager as? LinearLayoutManager)?.orientation = LinearLayoutManager.HORIZONTAL
    }

    fun createViewHolder2(v: View) = ViewHolder(v)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<ShippingMethod> = createViewHolder2(v)

    /**
     * A row is highlighted by equality with the current selection, so at most the equal entries
     * light up.
     */
    override fun isPositionHighlighted(position: Int) = items[position] == shippingMethod

    fun onLoadFinished() {
    }

    override fun refreshOrder() {
        val shippingMethods = getShippingMethods()

        // Keep the current selection if it is still offered, otherwise pick an equivalent or the cheapest one
        if (shippingMethod == null || shippingMethods.none { it == shippingMethod }) {
            // If the old selection is gone, an equivalent is tried first, then the cheapest.
            // Methods with a null price rank as Double.MAX_VALUE, so prices 12.0, null and 5.0
            // pick 5.0. An empty list leaves the selection null.
            shippingMethod = shippingMethods.find { it.isSameAs(shippingMethod) }
                ?: shippingMethods.minByOrNull { it.price ?: Double.MAX_VALUE }
        }
        setItems(shippingMethods)
    }

    override fun onAddressSelectionChanged(address: Address?, selected: Boolean) {
    }

    override fun updateOrderAddress(order: PrintOrder, address: Address?) {
        order.recipientAddressId = address?.id
        order.billingAddressId = address?.id
    }

    override fun onItemClick(position: Int, v: View) {
        val _items = items

        val previousMethod = shippingMethod
        val newMethod = _items[position]

        if (previousMethod != newMethod) {
            shippingMethod = _items[position]
            // The old row is redrawn so it loses its highlight, and the new row is refreshed by
            // position.
            if (previousMethod != null) updateItem(previousMethod)
            notifyItemChanged(position)
            updatePriceSummary()
        }
    }

    override fun proceedToPayment(address: Address, shippingMethod: ShippingMethod?) {
        // The method is turned into JSON and read back as a string map so promise_uid can be
        // dropped. A null method or a failed parse falls back to a single marker entry.
        val extras = shippingMethod?.toJson()?.fromJsonOrNull<MutableMap<String, String>>()?.apply {
            remove("promise_uid")
        } ?: mapOf("method" to "deserialization_error")

        Analytics.logEventWithData("Print with shipping", extras)

        // The payment screen gets the order, address and method as JSON strings under request code
        // 9002.
        AnkoInternals.internalStartActivityForResult(
            this,
            OrderPrintPaymentActivity::class.java,
            9002,
            arrayOf(
                "argPrintOrder" to toJson(order),
                "argPrintAddress" to address.toJson(),
                "argPrintShippingMethod" to shippingMethod?.toJson()
            )
        )
    }

    override val emptyTextRes get() = R.string.to_see_shipping_costs_please_add_your_delivery_address

    inner class ViewHolder(v: View) : RecyclerItemViewHolder(v) {
        val nameText: TextView = v.findViewById(R.id.tvShipping)
        val priceText: TextView = v.findViewById(R.id.tvShippingPrice)
        val timeText: TextView = v.findViewById(R.id.tvShippingTime)

        override fun bind(position: Int, item: ShippingMethod) {
            val shippingMethod = item
            val allMethods = getShippingMethods()

            // Width and padding are read only after layout, when the RecyclerView's real size is
            // known.
            recyclerView.onLaidOut {
                if (position == dataPosition) {
                    (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                        val numberOfContentItems = 2
                        val toFill = if (allMethods.size > numberOfContentItems) 0.42857143f else .5f
                        // Worked example: width 1000 with padding 20 on each side leaves 960. With
                        // three methods, 960 × 0.42857143 is 411, and margins of 8 and 8 give 395.
                        // With two or fewer methods the factor is 0.5, which gives 464.
                        lp.width = ((width - paddingLeft - paddingRight) * toFill).toInt() - lp.leftMargin - lp.rightMargin
                        itemView.requestLayout()
                    }
                }
            }

            itemView.isSelected = shippingMethod == this@OrderPrintDeliveryActivity.shippingMethod
            nameText.text = shippingMethod.name
            // A missing price is shown as zero in the quote's currency.
            priceText.text = currencyFormat(order.quote?.currencyCode).format(shippingMethod.price ?: 0.0)
            // The plural form follows the maximum days, and each bound falls back to the other,
            // then to 0.
            timeText.text =
                getQuantityString(
                    R.plurals.p_get_it_in_d2_to_d1_business_days,
                    shippingMethod.maxDeliveryDays ?: shippingMethod.minDeliveryDays ?: 0,
                    shippingMethod.minDeliveryDays ?: shippingMethod.maxDeliveryDays ?: 0
                )
        }
    }
}
