/*
 * Gson type token that carries the generic type List<Long> for deserialization.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class LongListTypeToken: TypeToken<List<Long>>()
