/*
 * A separate subclass that also gives Gson the List<String> type at runtime.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListTypeToken3 : TypeToken<List<String>>()
