package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.core.base.getTextResource

/**
 * Updates the progress notification of a merge with an error message.
 */
class MergeFailureNotifier(
    private val projects: List<Project>
) {
    /**
     * The notification id is the string form of the project list, so it matches the id used by the
     * progress and completion notifications of the same merge.
     */
    suspend operator fun invoke(service: PdfMergeService, error: Int) {
        service.updateProgressNotification(
            id = projects.toString(),
            text = getTextResource(error),
            personalise = true,
            replaceExisting = true
        )
    }
}
