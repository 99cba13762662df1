/*
 * A Gson type token for a nullable list of nullable strings, which keeps the generic type for
 * deserialization.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String?>?>()
