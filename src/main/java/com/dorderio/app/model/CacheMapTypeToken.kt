/*
 * Gson type token for reading a JSON object into a String-to-String map.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class CacheMapTypeToken : TypeToken<Map<String, String>>()
