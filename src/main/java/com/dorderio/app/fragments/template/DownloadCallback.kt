/*
 * Handles the OkHttp result of a template zip download. A successful response body is handed as a
 * stream to unzipTemplates on the IO dispatcher in the fragment's lifecycle scope. HTTP errors and
 * network failures log the error, show an error message and end the refresh.
 */
package com.dorderio.app.fragments.template

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOn
import java.io.IOException
import java.lang.ref.WeakReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DownloadCallback(
  private val templates: GeneratedTemplates,
  private val reference: WeakReference<GeneratedTemplates>,
  private val refresh: Boolean,
  private val limit: Int
) : Callback {

  override fun onResponse(call: Call, response: Response) {
    // A non-2xx code is routed through onFailure.
    if (!response.isSuccessful) {
      // Closed here because onFailure never reads the body.
      response.close()
      onFailure(call, IOException("Unexpected code $response"))
      return
    }

    response.body?.source()?.inputStream()?.let { input ->
      reference.get()?.launchOn(templates.lifecycleScope, ioDispatcher) {
        unzipTemplates(input, templates, refresh, limit)
      }
      return
    } ?: throw IOException("Unexpected response $response")
  }

  override fun onFailure(call: Call, e: IOException) {
    Logger2.logError(e)
    templates.showErrorMessage()
    templates.finishRefresh()
  }
}
