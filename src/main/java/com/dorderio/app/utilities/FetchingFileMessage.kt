/*
 * Shows the name of the file being fetched as the activity's progress-dialog message, called as a
 * two-argument function.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.core.util.setProgressMessage
import com.dorderio.presentations.R

internal object FetchingFileMessage : (ToolbarActivity, String) -> Unit {
    override fun invoke(activity: ToolbarActivity, fileName: String) {
        // Does nothing when the activity has no progress dialog open.
        activity.progressDialog?.setProgressMessage(getString(R.string.fetching_file_s, fileName))
    }
}
