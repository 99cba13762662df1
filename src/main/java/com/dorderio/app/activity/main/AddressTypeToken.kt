package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

/**
 * For use with [fromJsonOrNull] to obtain a [TypeToken] for type-erasure-safe deserialisation from
 * JSON to [Address].
 */
class AddressTypeToken : TypeToken<Address>()
