/*
 * Shows a bottom sheet of saved addresses where the user can pick one, or delete one on the
 * server, and reports the result through a cmdAddressSelected event. The address list and a
 * protected address id are read from the fragment arguments in onCreate, before initContent builds
 * the content. Picking an address posts the event with that address and dismisses the sheet. Any
 * other dismissal posts the event without a payload, and addressSelected stops both events from
 * firing. A successful delete shrinks both the shown list and the copy in the arguments, so a
 * recreated sheet shows the shortened list.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.create.CreateClickListener
import com.dorderio.app.model.Address
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.DialogRecyclerScreenFragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.getArgsBundle
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.putJson
import com.dorderio.presentations.R
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import kotlinx.android.synthetic.main.dialog_address_picker.tvTitle
import com.dorderio.core.util.addDividers

class AddressPicker : DialogRecyclerScreenFragment<Address>() {
    /**
     * Set to true before dismiss() on a pick, so onDismiss does not also post the empty event.
     */
    var addressSelected = false

    override val screenName = "Address Picker"
    override val dialogType = DialogScreenFragment.Type.SHEET

    override val columnCount get() = 1

    override val layoutRes get() = R.layout.dialog_address_picker
    override val isSheetFullHeight get() = false

    override val emptyViewEnabled: Boolean get() = false

    /**
     * Filled from the arguments in onCreate, and getCache returns it; because it is lateinit,
     * reading it before onCreate throws.
     */
    lateinit var addresses: kotlin.collections.MutableList<Address>

    override fun getCache(): List<Address> = addresses

    /**
     * A value of 0 means no address is protected, and getLong returns 0 when the argument is
     * absent; any other value hides that address's delete button and switches the title to
     * billing.
     */
    var preventDeletionOfAddressId = 0L

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        val rvContent = recyclerView
        tvTitle.setText(if (preventDeletionOfAddressId == 0L) R.string.select_delivery_address else R.string.select_billing_address)
        addDividers(14.dpAsPx.toInt(), rvContent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments carry no address list under argAddresses.
        addresses = requireArguments().getExtra("argAddresses", AddressListTypeToken())!!
        preventDeletionOfAddressId = requireArguments().getLong("argPreventDeletionOfAddressId")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Dismissals that are not a pick, such as tapping the add row, still post the event, but
        // with no payload.
        if (!addressSelected)
            Event("cmdAddressSelected").postDelayed(0L)
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<Address> = when (viewType) {
        VIEW_TYPE_ADD -> AddViewHolder(v)

        else -> ViewHolder(v)
    }

    override fun onItemClick(position: Int, v: View) {
        selectAddress(items[position])
    }

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        VIEW_TYPE_ADD -> R.layout.item_address_add

        else -> R.layout.item_address
    }

    fun selectAddress(address: Address) {
        addressSelected = true
        Event("cmdAddressSelected", payload = address, flag = true).postDelayed(0L)
        dismiss()
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val nameView = v.findViewById<TextView>(R.id.tvName)
        private val deleteButton = v.findViewById<View>(R.id.bDelete).apply {
            setOnPositionClickListener { position ->
                val address = items[position]

                // A click on the protected address sends no request.
                if (address.id != preventDeletionOfAddressId) {
                    setProgressVisibility(View.VISIBLE)

                    FirestarterK<String>(
                        url = "business/address/${address.id}",
                        server = ServerConfig.baseUrl(),
                        method = MethodType.DELETE
                    ) { response ->
                        setProgressVisibility(View.GONE)

                        // Progress is hidden before the status is checked, so it clears on success
                        // and on failure; any status other than 204 or 404 leaves both lists
                        // unchanged.
                        when (response.statusCode) {
                            // An address that is already gone counts as deleted
                            HTTP_NO_CONTENT, HTTP_NOT_FOUND -> {
                                remove(address)
                                addresses.remove(address)

                                // Writes the shortened list back into the arguments, so onCreate
                                // restores it if the fragment is recreated.
                                getArgsBundle().putJson("argAddresses", addresses, SavedAddressesTypeToken())
                            }

                            else -> showNetworkError()
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: Address) {
            nameView.text = item.toString()
            // INVISIBLE keeps the button's space in the layout, so rows line up whether or not the
            // address is protected.
            deleteButton.visibility = if (item.id == preventDeletionOfAddressId) View.INVISIBLE else View.VISIBLE
        }
    }

    inner class AddViewHolder(v: View) : StaticViewHolder(v) {
        init {
            // Dismisses without setting addressSelected, so onDismiss posts the event with no
            // payload.
            v.setOnClickListener { dismiss() }
        }
    }

    companion object {
        /**
         * createViewHolder and getItemLayoutId both map this view type to the add row and its
         * layout.
         */
        private const val VIEW_TYPE_ADD = -2
    }
}
