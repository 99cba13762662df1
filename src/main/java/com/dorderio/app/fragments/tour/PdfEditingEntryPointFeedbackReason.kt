/*
 * Adds a "reason" key to feedback JSON for a failed PDF conversion, chosen from the conversion
 * status message and the event command.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R
import org.json.JSONObject

internal class PdfEditingEntryPointFeedbackReason(private val status: ConversionStatus, private val event: Event) : (JSONObject) -> Unit {
  override fun invoke(json: JSONObject) {
    // Checks run in order and the first match wins, so a message naming the forms designer gives
    // "unsupported_xfa_pdf" even when the command is a download failure.
    json.put("reason", when {
      status.message.contains("Adobe LiveCycle Forms Designer") -> "unsupported_xfa_pdf"
      event.command == "cmdFileDownloadFail" -> "download_timeout"
      status.message.contains(R.string.our_servers_are_very_busy.getTextResource()) -> "import_503"
      else -> "android_error"
    })
  }
}
