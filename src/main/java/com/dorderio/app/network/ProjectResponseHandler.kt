/*
 * Picks the next step for one project from the HTTP response code of a check against its remote
 * copy. A 200 with the local file present and pages loaded records the remote URL at once.
 * Otherwise a 200 fills the pages from the connection and then records the result; if the file
 * turns out to be missing, it sets the shared failed flag and shows a failure message. A 403
 * uploads the local file again, and any other code records an empty URL.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.fillPagesAsync
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R
import java.io.File
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

class ProjectResponseHandler(
    private val project: Project,
    private val service: PdfMergeService,
    private val projects: List<Project>,
    private val failed: Ref.BooleanRef,
    private val intent: Intent,
    private val urls: MutableMap<Project, String>,
    private val prefs: SharedPreferences,
) {
    /**
     * Returns true only on the fillPagesAsync path, where the result is recorded from the
     * fileExists callback. Every other path returns false after recording or re-uploading.
     */
    suspend fun handle(c: HttpURLConnection, responseCode: Int?): Boolean {
        val projectFile = File(project.path)
        // For example, a 500 or a null code falls to the else branch and records an empty URL for
        // this project.
        when (responseCode) {
            200 -> {
                if (projectFile.exists() && project.pages.isNotEmpty()) {
                    recordResult(project, urls, projects, failed, service, project.remoteUrl)
                } else {
                    project.fillPagesAsync(
                        service,
                        downloadUrl = true,
                        connection = c,
                        fileExists = {
                            when {
                                it != null -> recordResult(
                                    project,
                                    urls,
                                    projects,
                                    failed,
                                    service,
                                    project.remoteUrl
                                )

                                else -> {
                                    // failed is a shared Ref, so this flag is seen by every
                                    // handler that holds the same reference.
                                    failed.element = true
                                    service.showFailureWithDetailRes(
                                        intent, projects.toString(),
                                        getTextResource(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                        R.string.the_selected_file_seems_to_be_missing
                                    )
                                }
                            }
                        }
                    )

                    return true
                }
            }

            403 -> {
                // The remote file is no longer accessible, upload the local copy again
                reupload(
                    failed,
                    service,
                    prefs,
                    project,
                    urls,
                    projects,
                    intent,
                    projectFile,
                    projects,
                    project.remoteUrl
                )
            }

            else -> recordResult(project, urls, projects, failed, service, "")
        }

        return false
    }
}
