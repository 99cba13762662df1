/*
 * Shows an alert built from string resources saying the selected file is missing, then passes null
 * to the callback to signal that no project is available.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showCompatDialog

internal suspend fun showMissingFileFailure(
    context: Context,
    callback: suspend (Project?) -> Unit
) {
  // The message joins two strings with a blank line between them, and a third string is passed as
  // the second argument.
  showCompatDialog(
      context.alertCompat(
          "${getTextResource(com.dorderio.presentations.R.string.file_was_moved_removed_or_renamed)}\n\n${getTextResource(com.dorderio.presentations.R.string.please_upload_the_file_again)}",
          getTextResource(com.dorderio.presentations.R.string.the_selected_file_seems_to_be_missing)
      ) {
        // The OK button adds no action of its own.
        positiveButton(android.R.string.ok) { }
      }
  )

  // Null reaches the callback whichever way the dialog is dismissed.
  callback(null)
}
