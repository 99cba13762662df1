/*
 * Gson type token that carries the generic type List<Int> for deserialization.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class IntegerListTypeToken: TypeToken<List<Int>>()
