/*
 * Carries out the action recorded to run after a save, switching on ActionOnSave to export, print,
 * proof, schedule, pages, resize, view, reopen or replay a deferred event. Export-style actions
 * open ExportActivity with request code 9001 or OrderPrintActivity with 9002. When printability is
 * unknown, the design is fetched from the server, the flag is stored, the project is cached and
 * the action goes back through performSaveAction. Many branches do nothing without a loaded
 * project. Errors other than coroutine cancellation are logged and dropped, so a failed action
 * leaves the editor open.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import androidx.core.os.bundleOf
import com.dorderio.app.DialogScreen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.insertProject
import com.dorderio.app.utilities.App
import com.dorderio.core.util.isAlive
import com.dorderio.app.utilities.isWattMicroApp
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun DesignEditorActivity.runCleanProjectAction(action: DesignEditorActivity.ActionOnSave) {
    // Returns at once if the activity is no longer alive, since every branch touches UI or starts
    // activities.
    if (!isAlive)
        return

    try {
        when (action) {
            DesignEditorActivity.ActionOnSave.SHARE,
            DesignEditorActivity.ActionOnSave.DOWNLOAD,
            DesignEditorActivity.ActionOnSave.CONVERT,
            DesignEditorActivity.ActionOnSave.PRINT -> {
                // Share in the isWattMicroApp build skips ExportActivity and opens the export
                // bottom sheet for one fixed App entry and its package name.
                if (action == DesignEditorActivity.ActionOnSave.SHARE && isWattMicroApp)
                    showExportBottomSheet(App.WATTPAD, App.WATTPAD.packageName)
                else {
                    // The constant name is reused, so SHARE maps to ExportFlow.SHARE; valueOf
                    // throws for a name ExportFlow lacks, and the catch below logs it.
                    val exportFlow = action.name.let { ExportFlow.valueOf(it) }
                    exportFlow.logExport("editor")
                    project?.let { project ->
                        if (exportFlow == ExportFlow.PRINT && project.isPrintable != false) {
                            // isPrintable has three states: true opens print ordering, null goes
                            // to the server check below, and false takes the ExportActivity path.
                            if (project.isPrintable == true) {
                                startActivityForResult(
                                    Intent(this, OrderPrintActivity::class.java).apply {
                                        putExtra("argProject", project.getCacheKey())
                                        // Every page is sent, so a three-page design passes the
                                        // indices [0, 1, 2].
                                        putExtra("argPrintPages", project.pages.indices.toList().toIntArray())
                                    },
                                    9002
                                )
                            } else {
                                // Printability is unknown, ask the server before continuing
                                showProgressDialog(R.string.loading)
                                // The request suspends and the activity may be destroyed
                                // meanwhile, so isAlive is checked again before it is used.
                                val response = repository.request("brand/designs/${project.encodedId}", baseUrl = ServerConfig.baseUrl())
                                if (isAlive) {
                                    val result = response.result as? JSONObject
                                    if (result != null) {
                                        // getBoolean throws when the key is missing or not a
                                        // boolean, which sends control to the catch.
                                        project.isPrintable = result.getBoolean("is_printable")
                                        insertProject(this, project, cacheScope, true, false)
                                        // Sends the action through performSaveAction again, now
                                        // with isPrintable set.
                                        performSaveAction(action, true)
                                    } else
                                        showErrorMessage(this)
                                }
                            }
                        } else
                            startActivityForResult(Intent(this, ExportActivity::class.java).apply {
                                // The flow is passed as its ordinal, so the receiver relies on
                                // ExportFlow keeping its constant order.
                                putExtra("argExportFlow", exportFlow.ordinal)
                                putExtra("argProject", project.getCacheKey())
                                putExtra("argEditorCurrentPage", currentPage)
                                putExtra("argPreviewUrl", currentPageUrl)
                                putExtra("argRestrictions", restrictions.toString())
                                putExtra("text", "editor")
                            }, 9001)
                    }
                }
            }
            DesignEditorActivity.ActionOnSave.ORDER_PRINT -> {
                if (printPages != null) {
                    // Order printing starts two seconds later, and only when print pages have been
                    // chosen.
                    runDelayed(2000L) { startOrderPrint() }
                }
            }
            DesignEditorActivity.ActionOnSave.CHECK_PROOF -> {
                if (project != null && printOrder != null) {
                    openOrderPrintProof(false)
                }
            }
            DesignEditorActivity.ActionOnSave.CHECK_PROOF_FINAL -> {
                // The final proof also needs printReview; both proof actions need a project and a
                // print order.
                if (printReview && project != null && printOrder != null) {
                    openOrderPrintProof(true)
                }
            }
            DesignEditorActivity.ActionOnSave.SCHEDULE -> {
                project?.let { project ->
                    if (project.pages.size == 1) {
                        // A single-page design is scheduled directly at page index 0; with more
                        // pages, a page picker opens in schedule mode.
                        startActivity(Intent(this, SchedulePostActivity::class.java).apply {
                            putExtra("argProject", project.getCacheKey())
                            putExtra("index", 0)
                        })
                    } else {
                        val dialog = DialogScreen.PROJECT_PAGES_PICKER.create()
                        // The item key joins projectId with this activity's hashCode.
                        dialog.arguments = bundleOf(
                            "argProject" to project.getCacheKey(),
                            "item" to "$projectId${hashCode()}",
                            "argScheduleFlow" to true
                        )
                        showDialogFragment(dialog, false)
                    }
                }
            }
            DesignEditorActivity.ActionOnSave.PAGES -> {
                if (project != null) {
                    doWhenRunning { showPages() }
                }
            }
            DesignEditorActivity.ActionOnSave.RESIZE -> {
                project?.let { project ->
                    startActivity(Intent(this, ResizeActivity::class.java).apply {
                        putExtra("argProject", project.getCacheKey())
                        putExtra("argEditorCurrentPage", currentPage)
                    })
                }
            }
            DesignEditorActivity.ActionOnSave.VIEW -> {
                project?.let { project ->
                    startActivity(Intent(this, ViewerActivity::class.java).apply {
                        putExtra("argProject", project.getCacheKey())
                        putExtra("argRestrictions", restrictions.toString())
                        putExtra("argEditing", true)
                    })
                }
            }
            DesignEditorActivity.ActionOnSave.REOPEN -> {
                recreate()
            }
            DesignEditorActivity.ActionOnSave.DEFER_EVENT -> {
                deferredEvent?.let { event ->
                    // Restore the elements saved before the event was deferred
                    if (elements.isEmpty()) {
                        elements = savedElements
                        backgrounds = savedBackgrounds
                        // ShowEditorRestoreCallback is what sets this flag back to false.
                        isRestoringElements = true
                        onElementsSelected(elements.toSet())
                    }
                    handleEvent(event)
                    // With the event and snapshots cleared, a repeated DEFER_EVENT finds no event
                    // and does nothing.
                    deferredEvent = null
                    savedElements = listOf()
                    savedBackgrounds = emptyList()
                }
            }
            else -> {
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates; any other error is
        // logged through Logger2 and dropped.
        if (e is CancellationException) throw e

        Logger2.logException(6, e)
    }
}
