/*
 * Hides the activity's progress indicator by calling hideProgress for it.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

private fun hideRawPdfProgress(activity: ToolbarActivity) {
    hideProgress(activity)
}
