/*
 * Gives Gson the nullable Address type, passed when restoring the saved "DELIVERY_ADDRESS" state.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class DeliveryAddressTypeToken : TypeToken<Address?>()
