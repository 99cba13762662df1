package com.dorderio.app.utilities

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.json.JSONArray

/**
 * The store products of a plan: the remote config's list under [key] (a JSON array of product
 * ids), else [defaults] when the config has none or can't be read.
 */
fun skusFor(key: String, defaults: List<String>): List<String> {
    val value = Firebase.remoteConfig.getString(key)
    if (value.isBlank())
        return defaults
    return try {
        val array = JSONArray(value)
        List(array.length()) { array.getString(it) }.takeIf { it.isNotEmpty() } ?: defaults
    } catch (e: org.json.JSONException) {
        defaults
    }
}
