/*
 * Enqueues the template zip download when download is true; otherwise it shows an error and ends
 * the refresh immediately.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.showErrorMessage
import java.lang.ref.WeakReference
import okhttp3.Request

internal fun downloadTemplatesZip(templates: GeneratedTemplates, download: Boolean, svgZipUrl: String, refresh: Boolean, limit: Int) {
  if (download) {
    // Lets the callback skip the unzipping once the fragment is gone
    val of = WeakReference(templates)
    val request = Request.Builder().url(svgZipUrl).build()

    // Returns at once; DownloadCallback receives the response later on an OkHttp thread.
    okHttpClient.newCall(request).enqueue(DownloadCallback(templates, of, refresh, limit))
  } else {
    templates.showErrorMessage()
    templates.finishRefresh()
  }
}
