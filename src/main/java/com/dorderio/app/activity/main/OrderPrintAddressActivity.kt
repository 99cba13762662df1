package com.dorderio.app.activity.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Address
import com.dorderio.app.model.AddressSuggestion
import com.dorderio.app.model.Event
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.postDelayed
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.imeDone
import com.dorderio.core.util.putJson
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withArgs
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.presentations.R
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The address step of a print order, shared by the delivery and the payment screens: the order
 * (argPrintOrder), the address (argPrintAddress) and the shipping method (argPrintShippingMethod)
 * it was started with, the address form, and the saved addresses of the user to pick from.
 */
abstract class OrderPrintAddressActivity : RecyclerActivity<ShippingMethod>() {

    lateinit var order: PrintOrder

    /** The address the order goes to (or is billed to, on the payment screen). */
    var address: Address? = null

    var shippingMethod: ShippingMethod? = null

    var discountCode: String? = null
    var discountPercent = 0

    /**
     * Shows what the order costs with the chosen shipping method and discount ([orderTotal]) as the
     * toolbar's subtitle; none while the product has no price.
     */
    fun updatePriceSummary() {
        supportActionBar?.subtitle = orderTotal(order, shippingMethod, discountPercent)
            ?.let { com.dorderio.app.utilities.currencyFormat(order.quote?.currencyCode).format(it) }
    }

    /** Whether the address is typed line by line instead of being looked up. */
    var enteringFullAddress = false

    /** The states of the order's country, by code. */
    var stateOptions: Map<String, String> = emptyMap()

    /** Matches the typed state against [stateOptions]; detached while the text is rewritten. */
    var stateTextWatcher: TextWatcher? = null

    /** Where address suggestions are looked for first: the center of the order's country. */
    var location: LatLng? = null

    var addressSuggestions: List<AddressSuggestion>? = null

    /** The suggestion picked from the address field's list; typing in the field again drops it. */
    var pickedSuggestion: AddressSuggestion? = null

    /** Whether this step asks for the billing address rather than the delivery address. */
    open val isBilling: Boolean
        get() = false

    open val isEnterBillingAddressEnabled: Boolean
        get() = false

    open val isEnteringBillingAddress: Boolean
        get() = false

    /** The address the form starts with. */
    open val prefillAddress: Address?
        get() = address

    /** Saved addresses are kept on the server, so they are offered only when it can be reached. */
    open val isPersonalDetailsEnabled: Boolean
        get() = !isOfflineMode()

    abstract fun refreshOrder()

    /** The shipping methods offered for the order. */
    open fun getShippingMethods(): List<ShippingMethod> = listOfNotNull(shippingMethod)

    open fun onAddressSelectionChanged(address: Address?, selected: Boolean) {}

    /** Puts the chosen address into the order. */
    open fun updateOrderAddress(order: PrintOrder, address: Address?) {}

    open fun applyBillingAddress(order: PrintOrder, billingAddress: Address?) {}

    /** Goes on with the address and shipping method chosen on this step. */
    open fun applyDeliveryOptions(address: Address, shippingMethod: ShippingMethod) {
        proceedToPayment(address, shippingMethod)
    }

    open fun proceedToPayment(address: Address, shippingMethod: ShippingMethod?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = savedInstanceState ?: intent.extras ?: Bundle()

        order = extras.getExtra("argPrintOrder", CachedPrintOrderTypeToken()) ?: PrintOrder()
        // The order screen hands the order on without its prices and keeps them aside
        // (PrintOrderResultCallback); they come back, as they do on that screen, for the totals.
        if (order.prices.isNullOrEmpty() && order.id == OrderPrintActivity.cachedOrderId)
            OrderPrintActivity.cachedPrices?.let { order.pricing = it }
        address = extras.getExtra("argPrintAddress", CachedSavedAddressTypeToken())
        shippingMethod = extras.getExtra("argPrintShippingMethod", CachedShippingMethodTypeToken())

        super.onCreate(savedInstanceState)

        onCreateView(savedInstanceState)
    }

    /** Sets up the address form once the layout is in place. */
    open fun onCreateView(savedInstanceState: Bundle?) {
        if (address == null)
            address = prefillAddress

        findViewById<View>(R.id.bEnterFullAddress)?.setOnClickListener {
            enterFullAddress("button", true)
        }

        findViewById<EditText>(R.id.etPhoneNumber)?.let { phone ->
            val sanitize = PhoneNumberSanitizer(Regex("[^0-9 ]"), Regex(" {2,}"), this)

            phone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable) {
                    val sanitized = sanitize(s.toString())

                    // Rewriting the text calls this again; the sanitized text is left as it is.
                    if (sanitized != s.toString())
                        s.replace(0, s.length, sanitized)
                }
            })
        }

        // Done on the address goes on with it (as on the payment screen when no card is asked for).
        findViewById<TextView>(R.id.etAddress)?.imeDone { submitAddress() }
        findViewById<TextView>(R.id.etPostcode)?.imeDone { submitAddress() }

        // Typing in the address field looks up suggestions for the text still typed after a short pause;
        // a suggestion picked from the list is the address the form gives (typedAddress).
        findViewById<AutoCompleteEditText>(R.id.etAddress)?.let { field ->
            field.addTextChangedListener { text ->
                if (!field.isPerformingCompletion)
                    pickedSuggestion = null
                if (text.isNotBlank() && !field.isPerformingCompletion)
                    postDelayed(300L, AutocompleteLayoutUpdate(text.trim(), this, order.countryCode.orEmpty()))
            }
            field.setOnItemClickListener { parent, _, position, _ ->
                pickedSuggestion = parent.getItemAtPosition(position) as? AddressSuggestion
            }
            field.doOnLayout { AutocompleteDropDownOffset(field) }
        }

        updateFieldVisibility(enteringFullAddress)
        updatePriceSummary()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putJson("argPrintOrder", order)
        address?.let { outState.putJson("argPrintAddress", it) }
        shippingMethod?.let { outState.putJson("argPrintShippingMethod", it) }
    }

    /**
     * Shows the address, or the given formatted form of it, in the address field: filled in, not typed, so no
     * suggestions are looked up for it, and a suggestion picked before is done with.
     */
    fun fillFormWithAddress(formattedAddress: String? = null) {
        findViewById<AutoCompleteEditText>(R.id.etAddress)?.setText(formattedAddress ?: address?.toString(), false)
        pickedSuggestion = null
    }

    /** Switches the form from the looked-up address to the address typed line by line. */
    fun enterFullAddress(reason: String, focus: Boolean) {
        Logger2.log("Entering full address: $reason")

        enteringFullAddress = true
        updateFieldVisibility(true)

        if (focus)
            findViewById<EditText>(R.id.etAddressLine1)?.requestFocus()
    }

    fun updateFieldVisibility(enteringFullAddress: Boolean) {
        findViewById<View>(R.id.etAddress)?.visibility = if (enteringFullAddress) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bEnterFullAddress)?.visibility = if (enteringFullAddress) View.GONE else View.VISIBLE
        findViewById<View>(R.id.etAddressLine1)?.visibility = if (enteringFullAddress) View.VISIBLE else View.GONE
    }

    /** Looks up address suggestions for what was typed, near the center of the country. */
    fun autocompleteSuggestions(query: String, countryCode: String): suspend (AsyncContext<OrderPrintAddressActivity>) -> Unit =
        { asyncContext -> AddressSuggestionLoader(query, this, countryCode)(asyncContext) }

    /**
     * Goes on with the address of the form and the chosen shipping method; an address newly typed
     * line by line is saved and put into the order first.
     */
    open fun submitAddress() {
        val address = address
        val shippingMethod = shippingMethod
        val typedAddress = typedAddress()

        if (typedAddress != null && typedAddress.toString() != address?.toString())
            saveAddress(typedAddress)
        else if (address != null && shippingMethod != null)
            confirmOrder(address, shippingMethod)
        else
            showToastRes(R.string.please_enter_shipping_details)
    }

    /**
     * The address typed line by line, or else the suggestion picked (its street and house number the
     * first line), in the order's country; null while neither is given.
     */
    fun typedAddress(): Address? = if (!enteringFullAddress) pickedSuggestion?.let { picked ->
        Address(
            line1 = listOfNotNull(picked.street, picked.houseNumber).joinToString(" "),
            city = picked.city,
            postcode = picked.postalCode,
            state = picked.state,
            countryCode = order.countryCode
        )
    } else Address(
        line1 = findViewById<EditText>(R.id.etAddressLine1)?.text?.toString(),
        postcode = findViewById<EditText>(R.id.etPostcode)?.text?.toString(),
        countryCode = order.countryCode
    )

    /** Saves the address with the user's addresses and puts the saved one into the order. */
    fun saveAddress(address: Address) {
        setProgressVisibility(View.VISIBLE)

        FirestarterK<JSONObject>(lifecycleScope, "business/address", JSONObject(address.toJson()).toRequestBody(), ServerConfig.apiUrl()) { response ->
            response.data?.toString()?.fromJsonOrNull(SavedAddressTypeToken(), "")
                ?.let { updateOrder(it, shippingMethod != null) }
                ?: run { setProgressVisibility(View.GONE); showGenericError(this@OrderPrintAddressActivity) }
        }
    }

    /** PUTs the order with [address] in it; the answer ([handleUpdatedOrder]) brings its shipping methods. */
    fun updateOrder(address: Address, continueWithOrder: Boolean) {
        val clone = order.clone() as PrintOrder
        updateOrderAddress(clone, address)

        FirestarterK<JSONObject>(
            lifecycleScope,
            "business/print-order/${order.id}",
            clone.toJson().toRequestBody(),
            ServerConfig.apiUrl(),
            method = MethodType.PUT
        ) { response ->
            handleUpdatedOrder(clone, address, null, continueWithOrder, null, shippingMethod, response)
        }
    }

    /** Puts the address into the order and goes on with it. */
    fun confirmOrder(address: Address, shippingMethod: ShippingMethod) {
        this.address = address
        this.shippingMethod = shippingMethod

        updateOrderAddress(order, address)

        if (isBilling)
            applyBillingAddress(order, address)

        applyDeliveryOptions(address, shippingMethod)
    }

    /** An address was picked from the saved ones (completed), or the picker was left. */
    open fun setAddressSelection(address: Address?, completed: Boolean) {
        if (address != null)
            this.address = address

        onAddressSelectionChanged(address, completed)
        fillFormWithAddress()

        if (address != null)
            refreshOrder()
    }

    /** Offers the saved addresses of the country, if the user has any (CountryChangeAction). */
    fun fetchAddressesForCountry(countryCode: String) = CountryChangeAction(this, countryCode)()

    /**
     * Fetches the saved addresses in the given country and lets the user pick one; the address
     * given by id (the delivery address, when billing) may not be deleted from the list.
     */
    fun fetchExistingAddresses(countryCode: String, recipientAddressId: Long?) {
        lifecycleScope.launch {
            val response = Dorderio.repository.request("business/address")

            val addresses = response.result?.toString()
                ?.fromJsonOrNull(ExistingAddressListTypeToken(), "")
                ?.filter { it.countryCode.equals(countryCode, ignoreCase = true) }
                .orEmpty()

            if (addresses.isNotEmpty()) {
                val picker = DialogScreen.ADDRESS_PICKER.create()
                picker.withArgs("argPreventDeletionOfAddressId" to (recipientAddressId ?: 0L))
                picker.requireArguments().putJson("argAddresses", addresses)

                showDialogFragment(picker, false)
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdAddressSelected" -> setAddressSelection(event.payload as? Address, event.flag == true)
        }
    }
}

/**
 * The price of the product [order] names for its options and quantity (the total of its pricing
 * entry, as the options step shows it), or null while the order has no such entry.
 */
fun productPrice(order: PrintOrder): Double? =
    order.sequenceOfPricingByQuantity?.find { it.equals(order) }?.amount

/**
 * What the order costs in all: the product's price less [discountPercent] percent, plus the price
 * of [shippingMethod]; null while the product has no price.
 */
fun orderTotal(order: PrintOrder, shippingMethod: ShippingMethod?, discountPercent: Int): Double? =
    productPrice(order)?.let { price -> price * (100 - discountPercent) / 100.0 + (shippingMethod?.price ?: 0.0) }
