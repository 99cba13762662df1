/*
 * Fetches campaign categories for the formats repository. The endpoint gets a consume=true prefix
 * when a company subscription date exists, or in the company flow when the cached company has a
 * business parent and the user is admin. The array response, or an empty array on a 204, is parsed
 * into FormatCategory items.
 */
package com.dorderio.app.model

import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.getCompanyOrCache
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.isAdmin
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import org.json.JSONArray

suspend fun FormatsRepository.fetchCampaignsDeferred(
  endpoint: String,
  env: String,
  guest: Boolean,
  isCompanyFlow: Boolean,
  companyId: String
): List<FormatCategory>? {
  val apiEndpoint = if (!hasCompanySubscriptionDate) {
    if (isCompanyFlow) {
      // toLong throws NumberFormatException on a non-numeric companyId. This lookup runs only in
      // the company flow without a subscription date.
      val company = getCompanyOrCache(companyId.toLong())

      if (company?.businessParent != null && isAdmin)
        "?consume=true$endpoint"
      else endpoint
    } else endpoint
  } else "?consume=true$endpoint"

  val response = api.send<Any?>(
    endpoint = apiEndpoint,
    env = env,
    doNotAppendCredentials = !(guest || env == ServerConfig.environment)
  )

  Logger2.log("campaigns: ${response.data}")

  // Hidden categories are kept only in debug, staging, test or beta builds; other builds drop
  // them.
  return ((response.data as? JSONArray) ?: if (response.code == 204) JSONArray() else null)?.let {
    // A non-array response other than 204, or JSON that fails to parse, yields null, not an empty
    // list.
    it.toString().fromJsonOrNull<List<FormatCategory>>()?.filterTo(ArrayList()) { cat ->
      ServerConfig.isDebug || ServerConfig.isStaging || ServerConfig.isTest || ServerConfig.isBeta || !cat.isHidden
    }
  }
}
