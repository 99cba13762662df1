/*
 * Captures Map<String, String> as a Gson type token and keeps the generic arguments that erasure
 * would drop.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class StringMapToken : TypeToken<Map<String, String>>() {
}
