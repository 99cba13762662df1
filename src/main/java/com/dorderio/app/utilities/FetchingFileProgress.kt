/*
 * Sets the progress dialog's message to the formatted fetching-file text, which names the given
 * file.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.setProgressMessage
import com.dorderio.presentations.R

private val FetchingFileProgress: ToolbarActivity.(String) -> Unit = {
    progressDialog?.setProgressMessage(com.dorderio.core.base.getString(R.string.fetching_file_s, it))
}
