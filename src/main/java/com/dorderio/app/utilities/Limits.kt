package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/** Limits the server's launch data sets on what users upload. */
object Limits {

    /**
     * The longest video that may be uploaded, in milliseconds; 0 (also when the launch data names
     * none) means no limit.
     */
    fun maxVideoDuration(): Long =
        Dorderio.launchData?.optJSONObject("video")?.optLong("max_duration_ms", 0L) ?: 0L
}
