package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.pingUrl
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns true once the image answers a ping, false when the fifteenth attempt still fails, and
 * null when the url was dropped from pendingPings meanwhile. Each failed ping waits 3 seconds and
 * recurses with iteration + 1.
 */
suspend fun runPingingCycleForGeneratedImage(project: Project, iteration: Int, url: String, projectPage: Page, alreadyRegenerated: Boolean, page: Int, desiredSize: String?): Boolean? {
    Logger2.log("Check ping cycle: $iteration, image: $url")

    var urlForCorrectSize = url
    var regeneratedImage = false

    // Regeneration is tried at most on the first attempt (stale or never-opened project) and on
    // the third, unless an earlier call already regenerated.
    if ((iteration == 1 && (Project.isOlderThan(projectPage.lastModified, 3.0f) || project.wasCreatedWithoutOpening))
        || iteration == 3 && !alreadyRegenerated) {

        if (Project.pendingPings[url] == true) {
            // 1. regenerate image if it's probably broken
            Dorderio.repository.generateImageOnTheFly(project.getEncodedId(), page, projectPage.id)?.let {
                regeneratedImage = true
                // update local data
                if (it != url && it.isNotEmpty()) {
                    projectPage.imageUrl = it
                    urlForCorrectSize = projectPage.getUrl(desiredSize ?: "/877/") ?: it
                    // Losing the old key means another caller finished or cancelled this ping, so
                    // this cycle stops with null.
                    if (Project.pendingPings.remove(url) != true) return null
                    // The new sized url takes over the pending entry, so the checks below track
                    // the regenerated image.
                    Project.pendingPings[urlForCorrectSize] = true
                }
            }
        }
    }

    return when {
        // even last attempt fails, meaning the image is broken
        iteration == 15 -> if (Project.pendingPings.remove(urlForCorrectSize) == true) false else null

        Project.pendingPings[urlForCorrectSize] == true -> {
            // 3. if correct size isn't ready, or page should be regenerated try to ping correct size
            if (pingUrl(urlForCorrectSize)) {
                // 3.1. if everything is good, remove from pending
                if (Project.pendingPings.remove(urlForCorrectSize) == true) true else null
            } else if (Project.pendingPings[urlForCorrectSize] == true) {
                // 3.2. if ping is failed, wait 3 seconds and call this method with new image url
                // to check status again
                delay(3000)
                // The follow-up attempt runs on the io dispatcher after the 3 second delay, with
                // the possibly replaced url.
                withContext(ioDispatcher) {
                    runPingingCycleForGeneratedImage(
                        project, iteration + 1,
                        urlForCorrectSize,
                        projectPage,
                        alreadyRegenerated || regeneratedImage,
                        page,
                        desiredSize
                    )
                }
            } else null
        }

        else -> null
    }
}
