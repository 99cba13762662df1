package com.dorderio.app.utilities

import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.startServiceCompat
import de.greenrobot.event.EventBus

/**
 * Hands a merge of the selected projects to [PdfMergeService], which uploads what is needed and
 * asks the server for the merged PDF.
 */
object PdfMerger {
    /**
     * [usesCredit] is true when a free user's merge went through the credit check first (the
     * server charges the credit).
     */
    fun start(activity: ToolbarActivity, projects: List<Project>, from: String, usesCredit: Boolean) {
        Analytics.logEvent("merge pdfs", mapOf("from" to from, "uses_credit" to usesCredit.toString()))
        logDebug("Merge ${projects.size} projects from $from")
        startServiceCompat(activity, PdfMergeService.createIntent(activity, projects))
    }
}

/**
 * An import of a PDF (a local path, a web url or a content uri) into an editable design, run by
 * [PdfImportService].
 */
class PdfImportTask(
    private val activity: ToolbarActivity,
    private val pathOrUrl: String?,
    private val uri: Uri?,
    private val pageCount: Int?,
    private val folderId: Long?,
    private val onStarted: (() -> Unit)?
) {
    /** The service intent: "item" names the path or url, the data the content uri to copy. */
    fun createIntent(): Intent =
        Intent(activity, PdfImportService::class.java).apply {
            pathOrUrl?.let { putExtra("item", it) }
            data = uri
            folderId?.let { putExtra("argFolderId", it) }
            pageCount?.let { putExtra("argPageCount", it) }
        }

    companion object {
        fun schedule(task: PdfImportTask) {
            logDebug("Import PDF ${task.pathOrUrl?.hideUrl() ?: task.uri}")
            startServiceCompat(task.activity, task.createIntent())
            task.onStarted?.invoke()
        }
    }
}

/**
 * The export of some pages of a project: it waits for the page picker's answer (the picker posts
 * "cmdPagesSelected" or "cmdPagesSelectionCancelled" with the project url as text) and then
 * exports the picked pages in [format].
 */
class ProjectExportTask(
    private val activity: ToolbarActivity,
    private val project: Project,
    private val url: String,
    private val format: ExportFormat,
    private val pages: IntArray?
) {
    fun start() {
        // Pages given up front need no picker.
        if (pages != null)
            export(pages)
        else
            registerWithEventBus()
    }

    fun onEventMainThread(event: Event) {
        if (event.text != url)
            return

        when (event.command) {
            "cmdPagesSelected" -> {
                EventBus.getDefault().unregister(this)
                (event.payload as? IntArray)?.takeIf { it.isNotEmpty() }?.let { export(it) }
            }
            "cmdPagesSelectionCancelled" -> EventBus.getDefault().unregister(this)
        }
    }

    private fun export(pages: IntArray) {
        if (project.isPdf())
            startServiceCompat(activity, PdfExportService.createIntent(activity, project, url, project.getTitle(), format, pages))
        else {
            val formatName = format.name
            val downloadFormat = Format.valueOf(formatName.substringAfter('_', formatName))
            val intent = DownloadProjectService.createIntent(activity, project, downloadFormat, downloadFormat.extension(), false, pages)
            startServiceCompat(activity, DownloadProjectService.withOptions(intent, format == ExportFormat.SMALL_PDF, format == ExportFormat.PDF))
        }
    }
}

fun runTask(task: ProjectExportTask) = task.start()
