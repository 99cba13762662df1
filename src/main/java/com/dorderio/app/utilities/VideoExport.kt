package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * The server route an MP4 export of a design goes through when the launch data names one:
 * (endpoint, form field of the project id, form field of the page ids). Null = the plain download
 * request (DownloadProjectService's other branch). GUESS: launch data "video_export" with
 * "endpoint", "project_field", "pages_field".
 */
object VideoExport {
    fun endpoint(): Triple<String, String, String>? {
        val config = Dorderio.launchData?.optJSONObject("video_export") ?: return null
        val endpoint = config.optString("endpoint").takeIf { it.isNotEmpty() } ?: return null
        val projectField = config.optString("project_field").takeIf { it.isNotEmpty() } ?: return null
        val pagesField = config.optString("pages_field").takeIf { it.isNotEmpty() } ?: return null

        return Triple(endpoint, projectField, pagesField)
    }
}
