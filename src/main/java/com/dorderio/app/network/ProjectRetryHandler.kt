/*
 * Continues a retry. A non-null project is uploaded and merged again using the shared URL map and
 * failed flag, while a null one records an empty URL for the original project.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Ref

class ProjectRetryHandler(
    private val project: Project,
    private val service: PdfMergeService,
    private val projects: List<Project>,
    private val urls: MutableMap<Project, String>,
    private val failed: Ref.BooleanRef
) {
    suspend operator fun invoke(p: Project?) {
        when {
            p != null -> uploadAndMerge(p, service, projects, urls, failed)
            else -> recordResult(project, urls, projects, failed, service, "")
        }
    }
}
