/*
 * Gives Gson List<? extends String>, because @JvmWildcard forces the wildcard that Kotlin leaves
 * out for the final String type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class WildStringListTypeToken : TypeToken<List<@JvmWildcard String>>()
