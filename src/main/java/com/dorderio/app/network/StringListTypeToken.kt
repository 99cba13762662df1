package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson keeps the generic string list type.
 */
// Fix type erasure
class StringListTypeToken : TypeToken<List<String>>()
