/*
 * Shows a toast saying templates could not be fetched, using the repository's ctx.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showToast
import com.dorderio.presentations.R

fun FormatsRepository.reportFetchFormatsFailure() {
  showToast(R.string.could_not_fetch_templates, ctx)
}
