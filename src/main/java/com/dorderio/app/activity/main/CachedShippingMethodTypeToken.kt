/*
 * Gson TypeToken subclass capturing ShippingMethod as a reflectable type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ShippingMethod
import com.google.gson.reflect.TypeToken

internal class CachedShippingMethodTypeToken : TypeToken<ShippingMethod>()
