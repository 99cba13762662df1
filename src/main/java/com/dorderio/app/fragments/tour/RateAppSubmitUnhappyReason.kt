/*
 * Adds the chosen option name as "reason" to the unhappy feedback JSON.
 */
package com.dorderio.app.fragments.tour

import org.json.JSONObject

internal class RateAppSubmitUnhappyReason(private val optionName: String) : (JSONObject) -> Unit {
  override fun invoke(json: JSONObject) {
    json.put("reason", optionName)
  }
}
