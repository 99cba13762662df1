package com.dorderio.app.model

import org.json.JSONObject

/*
 * Server results kept in memory under the address they were read from (Cache.textCache), so that
 * a later read of that address can be served without a request (getCachedResultForUrl).
 */

/** Keeps [jo] as the result of [url]; null forgets it. */
fun putCachedResult(url: String, jo: JSONObject?) = url.setCachedResult(jo)

fun putCachedJson(url: String, json: JSONObject?) = url.setCachedResult(json)

/** The conversion data (JSON text) kept for [dataUrl], or null when it was not read yet. */
fun conversionDataJson(dataUrl: String): String? = dataUrl.getCachedResultForUrl()
