/*
 * Handles the result of a project download. A missing project, or one without printable pages,
 * goes to the failure dialog; otherwise the project goes to the callback and is then stored.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProject

internal suspend fun handleDownloadedProject(
  context: Context,
  callback: suspend (Project?) -> Unit,
  requested: Project,
  downloaded: Project?
) {

  // A printablePageCount of zero or less counts as a failed download.
  if (downloaded == null || downloaded.printablePageCount <= 0) {
    showDownloadFailure(context, callback, requested)
  } else {
    // The callback runs before updateProject, so the caller gets the project before it is saved.
    callback(downloaded)

    updateProject(
      context,
      downloaded
    )
  }
}
