package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

/**
 * Downloads [url] (again) as [name] through the system download manager ([enqueueDownload]);
 * [onFailure] runs when the download could not be enqueued.
 */
fun ToolbarActivity.downloadUrl(url: String, name: String?, onFailure: (ToolbarActivity) -> Unit) {
    if (enqueueDownload(url, name) == null)
        onFailure(this)
}
