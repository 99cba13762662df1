package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Page
import com.dorderio.app.model.Size

/**
 * The designs carry their own format keys: no format catalogue is loaded to match a design's size
 * against, so the schedule screen reads the design's stored format (GUESS).
 */
fun usesLegacyFormats(): Boolean = Dorderio.formatsRepository.getFlattenedFormats().isEmpty()

/**
 * The thumbnail of [design] (page [index] of the post's project) failed to load because the server
 * has not rendered it yet: the project's missing-image ping asks for it and posts
 * "cmdOnTheFlyJpegIsNowThere" when it is there (or failed), on which the screen reloads the
 * preview. The [size] it is shown at does not change the request (the "/344/" size is pinged).
 */
fun SchedulePostActivity.requestOnTheFlyJpeg(design: Page, @Suppress("UNUSED_PARAMETER") size: Size?, index: Int) =
    project.pingMissing(this, index + 1, design, "/344/")
