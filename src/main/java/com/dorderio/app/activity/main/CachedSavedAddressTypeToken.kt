/*
 * Gson TypeToken subclass capturing Address as a reflectable type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

internal class CachedSavedAddressTypeToken : TypeToken<Address>()
