package com.dorderio.app.network

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Ref

/**
 * Records the upload result of a single project of a merge.
 *
 * A failed upload is recorded with an empty URL.
 */
class MergeResultRecorder(
    private val project: Project,
    private val url: String,
    private val urls: MutableMap<Project, String>,
    private val projects: List<Project>,
    private val failed: Ref.BooleanRef,
    private val service: PdfMergeService
) {
    /**
     * Both parameters are ignored; only the success flag chooses between the uploaded URL and an
     * empty one that marks the failure.
     */
    suspend operator fun invoke(target: PdfMergeService, success: Boolean, ignored: Boolean) {
        MergeIntentHandler.recordResult(project, urls, projects, failed, service, if (success) url else "")
    }
}
