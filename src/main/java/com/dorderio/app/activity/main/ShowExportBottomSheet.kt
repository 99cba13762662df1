package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.test.shareOptions
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.inflateToDecor
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Starts a background JPG export of the current page as soon as the sheet opens, if the target app
 * or its alternative is installed, and cancels it if the sheet closes without Send To.
 */
suspend fun DesignEditorActivity.showExportBottomSheet(sendToApp: App, sendToAppName: String) {
    var sentToApp = false
    var downloaded = false

    val maxPageSize = DownloadProjectService.findPageSize(sendToApp.sizeLimit())

    // Use the app itself if installed, otherwise its alternative if that one is installed
    val appToSendTo = if (sendToApp.isInstalled(this)) sendToApp
    else if (sendToApp.alternative()?.isInstalled(this) == true) sendToApp.alternative()
    else null
    // Captured once so every action targets the page shown when the sheet opened, even if the
    // editor page changes later.
    val pageOfBottomSheet = currentPage

    val bottomSheet = DialogScreenFragment.createDefaultSheet(this)
    val bottomSheetView = inflateToDecor(R.layout.dialog_editor_export_options, this)
    val tvSendTo = bottomSheetView.findViewById<TextView>(R.id.bSendTo)
    val tvDownload = bottomSheetView.findViewById<View>(R.id.bDownload)
    val tvShare = bottomSheetView.findViewById<View>(R.id.bShare)

    shareOptions.button.sendTo.set(tvSendTo, sendToApp.name)
    shareOptions.button.download.set(tvDownload)
    shareOptions.button.share.set(tvShare)

    tvSendTo.text = com.dorderio.core.base.getString(R.string.send_to_s, sendToAppName)

    tvSendTo.setOnClickListener {
        // Guards against repeated taps starting duplicate exports.
        if (downloaded)
            return@setOnClickListener

        downloaded = true

        // Only exports here when no background export is already running for this sheet.
        if (!sentToApp)
            project?.let {
                startServiceSafely(
                    DownloadProjectService.putSendToApp(
                        DownloadProjectService.createIntent(
                            this,
                            it,
                            Format.JPG,
                            if (maxPageSize != null) Project.PAGE_SIZE_MAX else "90",
                            false,
                            intArrayOf(pageOfBottomSheet - 1)
                        ),
                        appToSendTo ?: sendToApp
                    )
                )
            }

        // The export is handed over, so dismissing the sheet must not cancel it
        sentToApp = false
        tvSendTo.isEnabled = false
        bottomSheet.dismiss()
    }

    tvDownload.setOnClickListener {
        bottomSheet.dismiss()
        downloadAndShare(Format.JPG, false, PAGE, pages = pageOfBottomSheet)
    }

    tvShare.setOnClickListener {
        bottomSheet.dismiss()
        downloadAndShare(Format.JPG, true, PAGE, pages = pageOfBottomSheet)
    }

    bottomSheet.setContentView(bottomSheetView)

    val parent = bottomSheetView.parent as View
    val bottomSheetBeh = BottomSheetBehavior.from(parent)
    bottomSheetBeh.skipCollapsed = true
    // Peek height larger than any screen so the sheet opens fully expanded
    bottomSheetBeh.peekHeight = 9001
    // Download and Share also dismiss the sheet, so they cancel any pending send-to export too.
    bottomSheet.setOnDismissListener {
        if (sentToApp)
            startServiceSafely(
                DownloadProjectService.cancelSendingToApp(this, Format.JPG, intArrayOf(pageOfBottomSheet - 1)))
    }

    bottomSheet.showSafely()

    // Started after showing the sheet, so the export is already running while the user chooses an
    // option.
    if (appToSendTo != null) {
        sentToApp = true
        startServiceSafely(
            DownloadProjectService.putSendToApp(
                DownloadProjectService.createIntent(
                    this,
                    project!!,
                    Format.JPG,
                    "90",
                    false,
                    intArrayOf(pageOfBottomSheet - 1)
                ),
                appToSendTo
            )
        )
    }
}

/** Where a download from the editor's export sheet was asked for, as the export log names it. */
private const val PAGE = "editor_page"

/**
 * Page [pages] (counted from 1) of the project: with [share] the share screen opens for that page
 * (as the editor's Share opens it, runCleanProjectAction); otherwise the download service saves it
 * as [format]. [from] goes into the export log.
 */
private fun DesignEditorActivity.downloadAndShare(format: Format, share: Boolean, from: String, pages: Int) {
    val project = project ?: return

    if (share) {
        ExportFlow.SHARE.logExport(from)
        startActivityForResult(Intent(this, ExportActivity::class.java).apply {
            putExtra("argExportFlow", ExportFlow.SHARE.ordinal)
            putExtra("argProject", project.getCacheKey())
            putExtra("argEditorCurrentPage", pages)
            putExtra("argRestrictions", restrictions.toString())
            putExtra("text", from)
        }, 9001)
    } else {
        ExportFlow.DOWNLOAD.logExport(from)
        startServiceSafely(DownloadProjectService.createIntent(this, project, format, format.defaultQuality, false, intArrayOf(pages - 1)))
    }
}

/** A bottom sheet with the default look (no show listener, the default fill). */
private fun DialogScreenFragment.Companion.createDefaultSheet(activity: androidx.fragment.app.FragmentActivity) = createSheet(activity)
