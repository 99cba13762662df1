package com.dorderio.app.model

import com.dorderio.app.ServerConfig
import com.dorderio.core.base.texts
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.presentations.R
import org.json.JSONArray

suspend fun FormatsRepository.requestFormats(
  endpoint: String,
  env: String,
  guest: Boolean
): List<LayoutFormat>? {
  val response = api.send<Any?>(
    endpoint = endpoint,
    env = env,
    doNotAppendCredentials = !(guest || env == ServerConfig.environment)
  )

  Logger2.log("formats: ${response.data}")

  return ((response.data as? JSONArray) ?: if (response.code == 204) JSONArray() else null)?.let {
    // Walk backwards so removing an entry does not shift the ones still to be checked
    for (i in (0 until it.length()).reversed()) {
      val f = it.optJSONObject(i)

      // Drops null, deleted and campaign-less entries, plus any whose template count doesn't
      // exceed its draft count, e.g. 3 templates and 3 drafts.
      if (f == null || f.has("deleted_at") || f.optInt("total_templates") <= f.optInt("total_drafts")) {
        it.remove(i)
        continue
      }

      if (!f.has("campaign")) {
        it.remove(i)
        continue
      }

      if (f.optString("name").isBlank())
        // Blank names get the localized untitled text before parsing.
        f.put("name", R.string.untitled.texts())
    }

    // Hidden formats are kept only in debug, staging, test or beta builds.
    it.toString().fromJsonOrNull<List<LayoutFormat>>()?.filterTo(ArrayList()) { f ->
      ServerConfig.isDebug || ServerConfig.isStaging || ServerConfig.isTest || ServerConfig.isBeta || !f.isHidden
    }
  }
}
