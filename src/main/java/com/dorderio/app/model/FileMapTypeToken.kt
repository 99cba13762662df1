/*
 * Gson type token that reads JSON into a String-to-String map.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FileMapTypeToken : TypeToken<Map<String, String>>()
