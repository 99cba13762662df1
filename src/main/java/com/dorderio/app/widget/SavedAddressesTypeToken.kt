/*
 * Gson type token for a read-only list of addresses, used to write the address list back into the
 * arguments.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class SavedAddressesTypeToken : TypeToken<kotlin.collections.List<Address>>()
