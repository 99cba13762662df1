/*
 * Gson type token that keeps the generic type List<String> available at runtime for parsing.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
