/*
 * Opens the page-order screen for a project if printing is enabled, otherwise shows an error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.errorToast
import com.dorderio.app.utilities.isPrintEnabled
import org.jetbrains.anko.intentFor
import com.dorderio.core.util.toJson

suspend fun Projects.showPageOrder(project: Project) {
  val isCJPrintEnabled = isPrintEnabled()
  // Hidden before branching, so every outcome, including the early return, clears the indicator.
  setMainProgressVisibility(View.GONE)

  if (isCJPrintEnabled) {
    // Only the project's cache key is passed; with no attached activity, nothing starts.
    val intent = activity?.intentFor<PageOrderActivity>("argProject" to project.getCacheKey()) ?: return
    restrictionsByProject[project.template]?.let { intent.putExtra("argRestrictions", it.toString()) }
    restrictedTemplates[project.template]?.let { intent.putExtra("argRestrictedTemplate", it.toJson()) }
    startActivity(intent)
  } else {
    errorToast()
  }
}
