/*
 * Reads a page's stored version on an IO coroutine, then shows a dialog on the UI thread that
 * offers to restore those changes or discard them. Choosing restore hands the SVG text to
 * RestoreHistoryVersionCallback. Choosing discard flags the page, deletes the version file and
 * clears the stored preference key. Read failures are logged, while coroutine cancellation is
 * passed on.
 */
package com.dorderio.app.activity.main

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.base.remove
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.readString
import com.dorderio.core.util.showNonCancelable
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.doAsync
import com.dorderio.presentations.R
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.anko.AlertBuilder

internal fun DesignEditorActivity.restoreHistoryVersion(
    version: Int,
    page: Page
) = ioCoroutine {
    try {
        // The whole file is read into a string here on the IO dispatcher, so the UI thread never
        // waits on disk.
        val svg = FileInputStream(page.versionFile).readString()

        uiThread {
            closePrinting()

            // The dialog cannot be cancelled, so the user must pick restore or discard, and each
            // button's description is passed as the last two arguments.
            showNonCancelable(alertCompat(R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc, R.string.restore_previous_changes_q) {
                positiveButton(R.string.restore_changes, restoreChangesAction(version, svg, page))
                negativeButton(R.string.discard) {
                    Logger2.info("User requested to discard version $version")
                    this@restoreHistoryVersion.setPageFlagged(page, true)

                    // The delete runs on lifecycleScope with ioDispatcher, so the disk work stays
                    // off the UI thread and stops if the activity's lifecycle ends.
                    this@restoreHistoryVersion.lifecycleScope.launch(ioDispatcher) {
                        page.versionFile.delete()
                    }
                    // The key includes the page id, so only this page's stored-version entry is
                    // removed; other pages keep theirs.
                    getUserPreferences().remove("prefsKeyLatestVersionStoredForId_${page.id}")
                }
            }, editor.button.restore.key, editor.button.discard.key)?.let {
                // The page is marked dirty only when showNonCancelable returns a non-null value.
                dirtyPages.add(page.id)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the Throwable handler below neither logs it nor swallows it,
        // and coroutine cancellation still works.
        throw e
    } catch (t: Throwable) {
        // The log names the version, project title, project id and page id, and the Throwable is
        // wrapped as the cause.
        Logger2.error(Exception("Unable to restore version $version for project $projectName (ID $projectId) and design ${page.id}", t))
    }
}

/** [showNonCancelable] in the argument form this file calls it in (the builder, then the two buttons' descriptions). */
private fun showNonCancelable(
    builder: AlertBuilder<out AlertDialog>?,
    positiveContentDescription: String,
    negativeContentDescription: String
) = builder.showNonCancelable(positiveContentDescription, negativeContentDescription)

/** Runs [task] off the main thread while the editor lives (its uiThread steps come back to it). */
private fun DesignEditorActivity.ioCoroutine(task: suspend AsyncContext<DesignEditorActivity>.() -> Unit) =
    doAsync(lifecycleScope, ioDispatcher, task)

/** The dialog's "restore changes": the stored SVG goes back into the editor ([RestoreHistoryVersionCallback]). */
private fun DesignEditorActivity.restoreChangesAction(version: Int, svg: String, page: Page) =
    RestoreHistoryVersionCallback(version, this, this, svg, page)

/** The title of the project shown, for logs. */
private val DesignEditorActivity.projectName: String?
    get() = project?.title
