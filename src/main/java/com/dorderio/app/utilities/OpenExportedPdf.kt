/*
 * Starts whatever activity the given intent describes, from the toolbar activity.
 */
package com.dorderio.app.utilities

import android.content.Intent
import com.dorderio.core.activity.ToolbarActivity

private fun openExportedPdf(activity: ToolbarActivity, intent: Intent) {
    activity.startActivity(intent)
}
