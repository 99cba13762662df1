/*
 * Starts a PDF merge through an intent. createIntent stores each project's pages in
 * Project.pagesByKey under its encodedId and puts the serialized projects in a PROJECTS extra.
 * handleIntent decodes that extra, copies the pages back from the same map and launches
 * PdfMergeUploadAndMerge on the main thread. The pages travel only in memory, so createIntent has
 * to run in the same process before the intent is handled.
 */
package com.dorderio.app.network

import android.content.ContextWrapper
import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectListSerializer
import com.dorderio.app.model.ProjectListTypeToken
import com.dorderio.app.utilities.hideUrl
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import org.jetbrains.anko.intentFor

class PdfMergeService : FileDownloadService("cmdPdfMergeProgress", "cmdPdfMergeSuccess", "cmdPdfMergeFail", "prefsKeyConvertStatus") {

    override val title: String
        get() = getTextResource(R.string.merge_pdfs)

    override fun handleIntent(intent: Intent) {
        // A missing or unreadable extra gives null. Projects with no stored pages stay in the
        // list, and only a warning is logged for them.
        val projects = intent.getStringExtra("PROJECTS")?.fromJsonOrNull<ArrayList<Project>>(ProjectListTypeToken(), "Extra ")?.onEach {
            Project.pagesByKey[it.encodedId]?.let { pages ->
                it.pages = ArrayList(pages)
            } ?: Logger2.warning("No pages found when deserializing project ${hideUrl(it.encodedId)}")
        }

        when {
            // A null or empty list only hides the notification, and no merge is launched.
            projects.isNullOrEmpty() -> hideNotification(intent.toString(), true)
            else -> {
                scope.launchOnMain {
                    PdfMergeUploadAndMerge(intent, projects, this@PdfMergeService)(this)
                }
            }
        }
    }

    companion object {
        fun createIntent(context: ContextWrapper, projects: List<Project>): Intent {
            // Pages are kept in memory by project key, the extra only carries the projects themselves
            for (project in projects)
                project.encodedId?.let { Project.pagesByKey[it] = ArrayList(project.pages) }

            return toJson(ProjectListSerializer(), projects).let {
                context.intentFor<PdfMergeService>(
                    "PROJECTS" to it
                )
            }
        }
    }
}
