/*
 * Serializes the video redirect to JSON and opens the ADD_TO_VIDEO target from this activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.toJson

fun DesignEditorActivity.redirectToVideo(videoRedirect: RedirectTarget.VideoRedirect) {
    RedirectTarget.ADD_TO_VIDEO.go(this, videoRedirect.toJson())
}
