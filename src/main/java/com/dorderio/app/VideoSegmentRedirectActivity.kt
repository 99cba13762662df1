/*
 * Logs an analytics event, then fetches a video from the launching intent through VideoProvider.
 * Its Uri and name go to the shared redirect logic, with both isSelectingVideo and isUsingSegments
 * set to false.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.VideoProvider
import com.dorderio.presentations.R

class VideoSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val isSelectingVideo get() = false
    override val isUsingSegments get() = false

    override val permissionMessage get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun openFile() {
        Analytics.logEvent("Open video", true, true)

        VideoProvider.fetchVideo(intent, this, true) { info ->
            handleFile(info?.uri, info?.name)
        }
    }
}
