/*
 * A Gson type token that captures List<String>, so the generic type survives erasure during
 * deserialization.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListTypeTokenA : TypeToken<List<String>>()
