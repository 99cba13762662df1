/*
 * A callback that receives the state, URL, purpose and append flag of a PDF re-upload.
 * Cancellation and failure set the shared failed flag and notify the service. On completion,
 * unless cancelUpload returns true, it writes URL and path mappings to preferences, enqueues the
 * PDF with its modification time and reuploadedUrl, and records the new URL for the merge.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.onPdfUploaded as enqueueUpload
import com.dorderio.core.base.Prefs
import java.io.File
import kotlin.jvm.internal.Ref

class ReuploadResultHandler(
    private val service: PdfMergeService,
    private val projects: List<Project>,
    private val prefs: SharedPreferences,
    private val pdf: File,
    private val modified: Long,
    private val reuploadedUrl: String,
    private val project: Project,
    private val failed: Ref.BooleanRef,
    private val intent: Intent,
    private val urls: MutableMap<Project, String>,
    private val projectsForMerge: List<Project>
) : (FileUpload, String, String, Boolean) -> Unit {
    override fun invoke(state: FileUpload, url: String, purpose: String, append: Boolean) {
        when (state) {
            FileUpload.CANCELED -> {
                failed.element = true
                service.cancelUpload(projects.toString())
            }

            FileUpload.FAILED -> {
                failed.element = true
                service.showFailure(intent, projects.toString())
            }

            FileUpload.COMPLETED -> {
                // cancelUpload runs on every completion. A true result skips all of the
                // bookkeeping below, so nothing is written or recorded.
                if (!service.cancelUpload(projects.toString())) {
                    Prefs.edit(prefs) {
                        if (service.progressKey != null ||
                            service.successKey != null ||
                            service.failureKey != null
                        )
                            // The file name is stored only if at least one of the service's
                            // progress, success or failure keys is non-null.
                            putString("prefsKeyNameForUrl_$url", pdf.name)

                        // An existing path for this URL is kept, so only the first path seen is
                        // written.
                        if (!prefs.contains("prefsKeyPdfFilePathForUrl_$url"))
                            putString("prefsKeyPdfFilePathForUrl_$url", pdf.path)

                        // The path-to-URL entry is always overwritten with the newest URL.
                        putString("prefsKeyUrlForPath_${pdf.path}", url)
                    }

                    service.enqueueUpload(
                        url,
                        pdf.path,
                        modified,
                        false,
                        false,
                        reuploadedUrl,
                        prefs
                    )
                    // The result is recorded against projectsForMerge. Here, projects is used only
                    // to label the cancel and failure calls.
                    recordResult(
                        project,
                        urls,
                        projectsForMerge,
                        failed,
                        service,
                        url
                    )
                }
            }

            else -> {}
        }
    }
}
