/*
 * Shows the activity's progress dialog with the loading string.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R

internal fun ToolbarActivity.showLoadingProgress() {
    showProgressDialog(R.string.loading)
}
