/*
 * Captures the arguments of a handleRawPdf call so it can be run again as a no-argument function.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import java.io.File

internal class RetryRawPdfFile(
  val activity: ToolbarActivity,
  val file: File,
  val via: String,
  val eventPrefix: String,
  val originalPath: String?,
  val folderId: Long?,
  val action: (Project) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Each invocation reruns the handling with the same file and callback.
        activity.handleRawPdf(file, via, eventPrefix, originalPath, folderId, action)
    }
}
