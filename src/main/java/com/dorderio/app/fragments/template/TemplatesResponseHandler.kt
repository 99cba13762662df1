/*
 * Reacts to the API answer for a template set. On HTTP 200 with a null body or a STATUS that is
 * not false, it builds the zip URL, polls until that link is ready, then hands off to
 * downloadTemplatesZip. Every other answer shows an error and ends the refresh.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.showErrorMessage
import java.net.HttpURLConnection
import org.json.JSONObject

private class TemplatesResponseHandler(
  private val name: String,
  private val templates: GeneratedTemplates,
  private val limit: Int,
  private val refresh: Boolean
) {
  suspend operator fun invoke(response: ApiResponse<*>) {
    if (response.code == HttpURLConnection.HTTP_OK) {
      val json = response.data as JSONObject?

      if (json == null || json.optBoolean("STATUS", true)) {
        val host = "cdn.example"
        val baseUrl = String.format(AppInfo.strings.getValue("placeholders"), host)
        val zipFileName = "${name}.zip"
        val svgZipUrl = "$baseUrl/$zipFileName"

        pingForLinkThatIsGenerating(svgZipUrl, templates, limit * 10, {}) { success ->
          downloadTemplatesZip(this, success, svgZipUrl, refresh, limit)
        }

        return
      }
    }

    templates.showErrorMessage()
    templates.finishRefresh()
  }
}
