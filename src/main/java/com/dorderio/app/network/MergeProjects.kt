package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.MergeFailureHandler
import com.dorderio.app.utilities.mergeSuspend
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Merges the PDFs of [projects] on the device (utilities mergeSuspend: each project's PDF opened,
 * the readable ones written one after another into a new file beside the first) in [scope];
 * [callback] gets the merged file on the main thread, null when nothing could be merged or the merge
 * failed (MergeFailureHandler). The file is named after the job and the time it ran (GUESS: no name
 * is given by the caller).
 */
fun PdfMergeService.mergeProjects(projects: List<Project>, scope: CoroutineScope, callback: suspend (File?) -> Unit) {
    val name = "${getTextResource(R.string.merge_pdfs)} ${System.currentTimeMillis()}"
    scope.launch { mergeSuspend(projects, name, this@mergeProjects, callback) }.invokeOnCompletion(MergeFailureHandler(scope, callback))
}
