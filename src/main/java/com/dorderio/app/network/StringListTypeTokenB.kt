/*
 * A Gson type token that captures List<String> for generic deserialization, the same as
 * StringListTypeTokenA.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListTypeTokenB : TypeToken<List<String>>()
