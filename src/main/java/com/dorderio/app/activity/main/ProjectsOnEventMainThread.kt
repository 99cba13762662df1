package com.dorderio.app.activity.main

import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.openSchedule
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.*
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.VideoAction
import org.jetbrains.anko.internals.AnkoInternals
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.withArgs
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * Payload is checked first as a video part type; any other payload is treated as an action on
 * pendingProject, which must be set beforehand or nothing happens.
 */
suspend fun Projects.onEventMainThread(event: Event) {
    // The safe cast yields null for non-VideoPart payloads, so these comparisons never throw.
    if (event.payload as? VideoPart.Type == VideoPart.Type.VIDEO) {
        val params = arrayOf(
            "argMediaPickingFlow" to "VIDEO",
            "argDisableOnlineOptions" to true,
            "argOfferSeparateGifOption" to true
        )
        // No intent is built or started while the fragment is detached from an activity.
        activity?.let { AnkoInternals.createIntent(it, VideoPickerActivity::class.java, params) }?.let { startActivity(it) }
    } else if (event.payload as? VideoPart.Type == VideoPart.Type.IMAGE) {
        val params = arrayOf(
            "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
            "argOfferSeparateGifOption" to true
        )
        activity?.let { AnkoInternals.createIntent(it, PhotoPickerActivity::class.java, params) }?.let { startActivity(it) }
    } else if (event.payload as? VideoPart.Type == VideoPart.Type.BLANK) {
        // Creating a blank video project needs a context, so without an activity the event is
        // dropped.
        val activity = activity ?: return
        val project = VideoProject.createBlank(activity)
        // The blank project is placed first in the list before it is opened for editing.
        updateOrInsertProject(project, true)
        openVideoProject(project, null)
    } else {
        // A pendingProject that is neither Project nor VideoProject is ignored.
        val project = pendingProject ?: return
        if (project is Project) {
            when (event.payload as? Action) {
                Action.IMPORT, Action.EDIT -> openProject(project)
                Action.VIEW -> onProjectViewPress(project)
                Action.VIEW_ANNOTATE_SIGN -> project.withPdfPages(ViewerLauncher(this))
                Action.DUPLICATE -> duplicateProject(project)
                Action.MERGE -> project.withPdfPages { project -> launchPdfTool(project, PdfScreen.MERGE) }
                Action.SPLIT -> project.withPdfPages { project -> launchPdfTool(project, PdfScreen.SPLIT) }
                // Printing is ordered only when the project yields raw PDF URLs; otherwise nothing
                // happens.
                Action.ORDER_PRINT -> project.withPdfPages { project ->
                    project.toRawPdfUrls?.let { orderPrint(it, project) }
                }
                Action.PRINT -> project.withPdfPages { project ->
                    toPdf(project, PrintExportHandler(this))
                }
                Action.DOWNLOAD -> project.withPdfPages(DownloadExportHandler(this))
                Action.SHARE -> project.withPdfPages { project -> startExport(project, ExportFlow.SHARE) }
                // The scheduler opens for the design's first page (OpenSchedule: the paid-plan check first).
                Action.SCHEDULE -> (this as? UserProjects)?.openSchedule(project, 0)
                Action.EXPORT -> {
                    // Raw PDFs touch the shared PDF tools lock before exporting
                    if (project.isRawPdf) mutex

                    project.withPdfPages { project -> startExport(project, ExportFlow.SHARE) }
                }
                Action.CONVERT -> project.withPdfPages { project -> convertTo(project, segmentInfo.projectType) }
                Action.TEAM_UP -> {
                    // Without the required plan, the upgrade screen is shown instead of the team
                    // screen.
                    if (isUpgradeRequired()) {
                        showUpgrade("Team Up from projects")
                    } else {
                        // The project is passed by its cache key, not as an object.
                        val params = arrayOf("argProject" to project.getCacheKey())
                        activity?.let { AnkoInternals.createIntent(it, TeamActivity::class.java, params) }?.let { startActivity(it) }
                    }
                }
                // Assumes a toolbar activity is present; this throws if it is null.
                Action.DELETE, Action.ARCHIVE -> project.deleteProject(toolbarActivity!!)
                Action.SETTINGS -> {
                    val params = arrayOf("argProject" to project.getCacheKey())
                    activity?.let { AnkoInternals.createIntent(it, ProjectSettingsActivity::class.java, params) }
                        ?.let { startActivity(it) }
                }
                else -> {}
            }
        } else if (project is VideoProject) {
            when (event.payload as? VideoAction) {
                VideoAction.SAVE -> saveVideoProject(project)
                VideoAction.UPLOAD_TO_MY_ASSETS -> saveVideoProject(
                    project,
                    andShare = true,
                    context = BrandKitContext.USER_ASSETS
                )
                VideoAction.UPLOAD_TO_WORKSPACE_ASSETS -> saveVideoProject(
                    project,
                    andShare = true,
                    context = BrandKitContext.COMPANY_ASSETS
                )
                VideoAction.UPLOAD_TO_YOUTUBE -> {
                    // YouTube upload needs a linked account; otherwise an app error naming YouTube
                    // is shown.
                    if (App.YOUTUBE.isLinked(this)) {
                        saveVideoProject(project, andShare = true, uploadToYouTube = true)
                    } else {
                        activity?.showAppError(App.YOUTUBE.title)
                    }
                }
                VideoAction.EDIT -> openVideoProject(project, null)
                VideoAction.VIEW -> {
                    val context = activity
                    if (context != null) {
                        // The activity is read twice; the elvis return covers it becoming null
                        // after the first check.
                        val file = project.fileFor(activity ?: return, project.assembledFileExtension)
                        openFile(context, file, true, com.dorderio.presentations.R.string.unable_open_file)
                    }
                }
                VideoAction.SHARE -> {
                    val activity = activity ?: return
                    // If the assembled file cannot be prepared for sharing, the project is saved
                    // first with sharing requested.
                    if (project.assembledVideoFileIsUpToDateWithChanges(activity, project.assembledFileExtension)) {
                        project.shareAssembledVideo(this.activity ?: return)
                    } else {
                        saveVideoProject(project, andShare = true)
                    }
                }
                VideoAction.DUPLICATE -> duplicateProject(project)
                VideoAction.DELETE -> project.confirmDelete(activity ?: return)
                else -> {}
            }
        }
    }
}

/** Team Up needs Plus or a workspace (the team screen loads nothing without either), else the upgrade screen shows. */
private fun isUpgradeRequired(): Boolean = !hasPlusOrCompanyAccess

/**
 * Duplicates the design [project] on the server (a new design based on it, in its folder, as
 * OrderPrintAutoFix makes one); [duplicateProjectRest] adds the copy to the list.
 */
private suspend fun Projects.duplicateProject(project: Project) {
    val originalDataKey = dataKey
    setMainProgressVisibility(View.VISIBLE)

    val joParams = JSONObject().apply {
        put("based_on", project.projectId)
        // A folder id of 0 means no folder, so the copy is only filed when the source has one.
        if (project.folderId != 0L)
            put("folder", project.folderId)
    }
    val response = Dorderio.repository.request(
        "brand/companies/%s/designs".format(getActiveCompanyIdString()),
        joParams.toRequestBody(),
        ServerConfig.apiUrl
    )

    duplicateProjectRest(project, originalDataKey, ApiResponse(response.result as? JSONObject, response.code))
}

/** Duplicates the video [project] on the device ([DuplicateProjectAction]); the copy joins the list where the source stands. */
private fun Projects.duplicateProject(project: VideoProject) {
    setMainProgressVisibility(View.VISIBLE)
    doAsync(lifecycleScope, ioDispatcher, DuplicateProjectAction(project, indexOfItem(project).coerceAtLeast(0)))
}

/** The PDF tool screens a project's menu opens: the user-PDF list run for that tool. */
private enum class PdfScreen(val action: PdfConvertService.Action) {
    MERGE(PdfConvertService.Action.MERGE_PDF),
    SPLIT(PdfConvertService.Action.SPLIT_PDF)
}

/** Opens the user-PDF list for [screen]'s tool with [project] handed in, as [Projects.showMergePdfScreen] does for a merge. */
private fun Projects.launchPdfTool(project: Project, screen: PdfScreen) {
    // A merge opens once the downloads folder may be written (PermissionHandler).
    if (screen == PdfScreen.MERGE) return PermissionHandler(this)(project)

    toolbarActivity?.let { toolbar ->
        val fragment = Screen.USER_PDFS.create()
        fragment.withArgs(
            "argProject" to project.getCacheKey(),
            "argPdfConvertAction" to screen.action.ordinal
        )
        toolbar.showFragment(fragment, R.id.container, addToBackStack = true)
    }
}

/** The design's own address, the file a print order is for; null while it has none (not on the server yet). */
private val Project.toRawPdfUrls: List<String>?
    get() = url.takeIf { it.isNotEmpty() }?.let { listOf(it) }

/**
 * Orders prints of [project] (at [urls]): the print order screen with every page selected, as the
 * editor opens it (runCleanProjectAction, request 9002).
 */
private fun Projects.orderPrint(urls: List<String>, project: Project) {
    Logger2.log("Order print from projects: ${urls.joinToString()}")
    val activity = activity ?: return
    startActivityForResult(Intent(activity, OrderPrintActivity::class.java).apply {
        putExtra("argProject", project.getCacheKey())
        putExtra("argPrintPages", project.pages.indices.toList().toIntArray())
    }, 9002)
}

/**
 * [project] for printing as a PDF: the export screen's PRINT flow renders the PDF itself, so the
 * design (its pages loaded by withPdfPages) goes on to [then] as it is.
 */
private fun toPdf(project: Project, then: (Project) -> Unit) = then(project)

/** The kind of projects the list holds, as the export screen is told it (the list's analytics name). */
private class SegmentInfo(val projectType: String)

private val Projects.segmentInfo: SegmentInfo get() = SegmentInfo(screenForAnalytics)

/**
 * Converts [project] to another format: the export screen's CONVERT flow; it is told the list's
 * [projectType] by [Projects.startExport] (screenForAnalytics).
 */
@Suppress("UNUSED_PARAMETER")
private fun Projects.convertTo(project: Project, projectType: String) = ConvertHandler(this)(project)

/** An app the step needs is not there to use ([appName], e.g. a YouTube account not linked): the user is told. */
private fun Activity.showAppError(appName: String) =
    showToastMessage(getString(R.string.could_not_connect_to_s_servers, appName))
