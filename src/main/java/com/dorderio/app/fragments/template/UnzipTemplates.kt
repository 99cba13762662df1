/*
 * Wraps the download stream in a ZipInputStream and unpacks its entries on the IO dispatcher. Any
 * failure is logged and reported to the fragment on the UI thread.
 */
package com.dorderio.app.fragments.template

import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.uiThread
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.withContext

internal suspend fun AsyncContext<GeneratedTemplates>.unzipTemplates(input: InputStream, templates: GeneratedTemplates, refresh: Boolean, limit: Int) {
  try {
    val zipIn = ZipInputStream(input)
    withContext(ioDispatcher) {
      zipIn.unpackZipEntries(templates, refresh, limit)
    }
  } catch (t: Throwable) {
    // Rethrown so coroutine cancellation still propagates.
    if (t is CancellationException)
      throw t

    Logger2.log(5, t)
    uiThread {
      templates.onUnzipFailed()
    }
  }
}
