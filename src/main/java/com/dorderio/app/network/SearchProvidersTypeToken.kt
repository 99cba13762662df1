/*
 * Gson type token describing a map from strings to string lists.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class SearchProvidersTypeToken : TypeToken<Map<String, List<String>>>()
