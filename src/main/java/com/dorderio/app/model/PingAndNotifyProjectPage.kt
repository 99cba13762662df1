/*
 * Waits, on the IO dispatcher, for a generated page image to become available, then posts an event
 * telling listeners whether it arrived.
 */
package com.dorderio.app.model

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun Project.pingAndNotifyForProjectPage(url: String, projectPage: Page, desiredSize: String?, page: Int) {
    // Records the URL in the shared pendingPings map before the ping cycle starts.
    Project.pendingPings[url] = true
    val success = withContext(ioDispatcher) {
        runPingingCycleForGeneratedImage(
            this@pingAndNotifyForProjectPage,
            1,
            url,
            projectPage,
            false,
            page,
            desiredSize
        )
    }

    // The nullable result has three outcomes: null means the ping was cancelled and no event is
    // posted, while true or false posts the same event with boolean set to match and the page id
    // in long.
    when (success) {
        null -> {
            Logger2.log("PING CANCELLATION FINISHED $url")
        }
        true -> {
            Logger2.log("IMAGE IS NOW READY AFTER PING $url")
            Event("cmdOnTheFlyJpegIsNowThere", remoteId, boolean = true, long = projectPage.id).postDelayed(0L)
        }
        false -> {
            Logger2.log("PING FAILED FOR $url")
            Event("cmdOnTheFlyJpegIsNowThere", remoteId, boolean = false, long = projectPage.id).postDelayed(0L)
        }
    }
}
