/*
 * Wraps a checked JSONException so it can propagate unchecked.
 */
package com.dorderio.app.network

import org.json.JSONException

class JSONRuntimeException(e: JSONException) : RuntimeException(e)
