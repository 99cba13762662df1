/*
 * Gson type token for a mutable list of addresses, which AddressPicker uses to read its address
 * argument.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class AddressListTypeToken : TypeToken<kotlin.collections.MutableList<Address>>()
