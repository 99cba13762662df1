/*
 * Gson TypeToken for List<Address>, keeping the generic element type at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

internal class ExistingAddressListTypeToken : TypeToken<List<Address>>()
