/*
 * Merges several selected projects into one PDF from a background service. When presentations are
 * locked, or a logged-out user has local page edits on every project, each project is turned into
 * a hosted PDF URL one at a time. Raw PDFs are checked and uploaded from the device, while other
 * projects are rendered by the server and polled until their link exists. Every outcome, success
 * or empty, lands in urlByProject through recordResult. The merge request is sent once every
 * project has an entry and no error notification was raised; otherwise the whole selection goes to
 * the service's own merge call.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.FileUpload
import android.app.PendingIntent
import android.content.Intent
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.canAccessPdf
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.oneSignalUserId
import com.dorderio.app.utilities.uploadFileToS3WithDefaults
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readLong
import com.dorderio.core.util.Logger2.d
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.json.JSONArray
import java.io.File

/**
 * Invoked as a suspend lambda with a CoroutineScope receiver; the scope passed in is used only to
 * look up existing links of raw PDFs, while uploads and the merge request run on the service
 * scope.
 */
internal class PdfMergeUploadAndMerge(private val intent: Intent, private val projects: List<Project>, private val service: PdfMergeService) :
    suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set by any failure that shows its own error notification; once true,
        // mergeIfDoneUploading never sends the request, so one failed project stops the merge for
        // the whole selection.
        var shouldShowErrorsFromIntentService = false
        val up = userPreferences
        // Maps each project to its hosted PDF URL. An empty string marks a project that produced
        // no PDF; it still counts toward completion but is left out of pdf_list[].
        val urlByProject = LinkedHashMap<Project, String>()
        // URLs from the intent are matched by index: with three projects and a two-item list, the
        // third project gets an empty entry. When the extra is present every project already has a
        // key.
        intent.extras?.getExtra<List<String?>>("URLS", object : TypeToken<List<String?>>() {})?.let {
            for ((index, project) in projects.withIndex())
                urlByProject[project] = it.getOrNull(index) ?: ""
        }

        d("Merge ${projects.joinToString { it.getTitle() }}")
        service.showNotification(projects.toString(), getString(R.string.d_selected, projects.size), showPending = true, useFileActions = true)

        fun mergeIfDoneUploading() {
            // Runs the merge each time it is called while every project has an entry and no error
            // was shown, so the size check is what holds the request back until the last result
            // arrives.
            if (urlByProject.size == projects.size && !shouldShowErrorsFromIntentService) {
                // Keep the merge order the same as the order of the selected projects
                val urls = urlByProject.toSortedMap { first, second -> projects.indexOf(first).compareTo(projects.indexOf(second)) }
                // The last project's URL in selection order is the recipient, and it may be empty.
                // It keys the merge notification and is handed to the response handler.
                val recipient = urls.values.last()
                val request = FormBody.Builder()
                request.add("token", userToken)
                request.add("hash", userHash)
                request.add("user_id", userId)
                request.add("environment", ServerConfig.environment)
                request.add("user_type", if (canAccessPdf()) "premium" else "free")
                request.add("push", "y")
                oneSignalUserId?.let { playerId -> request.add("player_id", playerId) }

                for (url in urls.values.filter { it.isNotEmpty() })
                    request.add("pdf_list[]", url)

                // amount counts all entries, including empty ones that were left out of
                // pdf_list[].
                Analytics.log("Merge PDFs", mapOf("amount" to urls.size.toString()))

                service.showNotification(recipient, getString(R.string.d_selected, urls.size), showPending = true)

                // Posts to the mergepdfs endpoint; the response, together with the recipient and
                // the ordered URLs, goes to MergeResponseHandler.
                FirestarterK<Any>(service.serviceScope, "mergepdfs", request.build(), ServerConfig.apiUrl, true) {
                    MergeResponseHandler(service, recipient, urls)(it)
                }
            }
        }

        // Single sink for every per-project outcome, so each path below ends by advancing the
        // completion check.
        fun recordResult(project: Project, url: String) {
            urlByProject[project] = url

            // A raw PDF that was uploaded to a new location gets its stored URL and viewer URL
            // switched to the new upload.
            if (url.isNotEmpty() && project.isRawPdf && url != project.url) {
                project.updateUrl(url)
                project.viewerUrl = url
            }

            mergeIfDoneUploading()
        }

        // The page check runs on the IO dispatcher and only for logged-out users. Any project
        // without local edits sends an unlocked, logged-out user to the server-side merge in the
        // else branch.
        if (!isPresentationsUnlocked || (isNotLoggedIn && withContext(ioDispatcher) { projects.all { u -> u.locallyModifiedPages.isNotEmpty() } })) {
            for (project in projects) {
                suspend fun uploadAndMerge() {
                    // Sizes come from the first page only, converted to default units, and the
                    // request asks for a PDF covering page 1 through the last page.
                    val page = project.pages.first()
                    val width = page.unit.valueInDefaultUnits(page.width.toFloat())
                    val height = page.unit.valueInDefaultUnits(page.height.toFloat())
                    val request = FormBody.Builder()
                    request.add("book_id", project.remoteId)
                    request.add("forced_transparency", "n")
                    request.add("bleed", "n")
                    request.add("is_zip", "n")
                    request.add("format", Format.PDF.downloadFormat)
                    request.add("start_page", "1")
                    request.add("end_page", project.pages.size.toString())
                    request.add("quality", Format.PDF.defaultQuality)
                    request.add("width", width.toString())
                    request.add("height", height.toString())
                    request.add("initial[unit]", page.unit)

                    val result = Dorderio.repository.request("submitorder/downloadfromeditor", request.build())
                    // Only a string at index 0 of a JSON array result counts as the link to poll;
                    // anything else records an empty entry.
                    val pingUrl = (result.result as? JSONArray)?.optStringNull(0)

                    if (pingUrl != null) {
                        // The number passed grows by 10 per page, e.g. 80 + 10 * 5 = 130 for five
                        // pages. When polling finishes, the ping link itself is recorded as the
                        // project's URL.
                        pingForLinkThatIsGeneratingWithRecovery(pingUrl, service, 80 + 10 * project.pages.size, service.keepPinging, { projects.toString() }) {
                            recordResult(project, pingUrl)
                        }
                    } else
                        recordResult(project, "")
                }

                suspend fun reupload(pdf: File, url: String?) {
                    when {
                        // A missing local file raises an upload-again error and so blocks the
                        // merge.
                        withContext(ioDispatcher) { !pdf.exists() } -> {
                            shouldShowErrorsFromIntentService = true

                            service.showError(null, projects.toString(),
                                getTextResource(R.string.please_upload_the_file_again), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_AGAIN)
                        }
                        // A reupload of the same URL within ServerConfig.reuploadInterval of the
                        // last one is refused and the user is sent to support; with a null url
                        // this check is skipped.
                        url != null && System.currentTimeMillis() - up.readLong("prefsKeyLastReuploadForUrl_${url}") < ServerConfig.reuploadInterval -> {
                            shouldShowErrorsFromIntentService = true

                            service.showFailure(null, projects.toString(),
                                getString(R.string.something_went_wrong_please_contact_s, AppInfo.supportEmail), action = FileAction.CONTACT)
                        }
                        else -> {
                            // Negative page counts are error codes of the PDF reader
                            val pages = pdf.getPageCount(project.password)

                            when {
                                // -1 with no stored password asks for one, through a notification
                                // that opens PdfPasswordActivity with the project's path and the
                                // action's ordinal.
                                pages == -1 && project.password.isEmpty() -> {
                                    shouldShowErrorsFromIntentService = true

                                    val fileAction = FileAction.ENTER_PASSWORD
                                    service.showError(null,
                                        projects.toString(), getTextResource(R.string.pdf_is_protected_by_a_password), R.string.please_enter_password, fileAction,
                                        PendingIntent.getActivity(
                                            service,
                                            NotificationService.getNotificationId(projects.toString()),
                                            AnkoInternals.createIntent(service, PdfPasswordActivity::class.java, arrayOf("item" to project.path, "index" to fileAction.ordinal)),
                                            pendingIntentFlags
                                        )
                                    )
                                }
                                // -1 with a stored password means it was wrong, so the same
                                // activity is offered to enter it again.
                                pages == -1 -> {
                                    shouldShowErrorsFromIntentService = true

                                    val fileAction = FileAction.REENTER_PASSWORD
                                    service.showError(null,
                                        projects.toString(), getTextResource(R.string.wrong_password), R.string.please_enter_password, fileAction,
                                        PendingIntent.getActivity(
                                            service,
                                            NotificationService.getNotificationId(projects.toString()),
                                            AnkoInternals.createIntent(service, PdfPasswordActivity::class.java, arrayOf("item" to project.path, "index" to fileAction.ordinal)),
                                            pendingIntentFlags
                                        )
                                    )
                                }
                                // -3 is reported as an unsupported form type and points the user
                                // to support.
                                pages == -3 -> {
                                    shouldShowErrorsFromIntentService = true

                                    service.showError(null, projects.toString(),
                                        "Adobe LiveCycle Forms Designer", R.string.unsupported_file_format, FileAction.CONTACT)
                                }
                                // -2 and zero pages do not fail the merge; the project is recorded
                                // empty and left out of the list.
                                pages == -2 || pages == 0 -> recordResult(project, "")
                                else -> {
                                    // Yields the file to upload, or null, which records an empty
                                    // entry.
                                    val fileWithoutPassword = withContext(ioDispatcher) { FileWithoutPasswordTask(service, pdf, project, up)() }

                                    if (fileWithoutPassword != null) {
                                        d("About to upload ${pdf.path}")

                                        // Snapshot of the modification time saved for this URL
                                        // before the upload starts, or 0 when there is no URL.
                                        val modified = url?.let { up.readLong("prefsKeyPdfModified_${it}") } ?: 0L

                                        // A callback state other than COMPLETED, or an empty URL,
                                        // records an empty entry.
                                        uploadFileToS3WithDefaults(service.serviceScope, fileWithoutPassword, "pdf", false) { state, newUrl, _, _ -> val uploadedUrl = newUrl.takeIf { state == FileUpload.COMPLETED }
                                            if (!uploadedUrl.isNullOrEmpty()) {
                                                // The reupload time is stored only when the saved
                                                // modification time did not change during the
                                                // upload; this is the timestamp the throttle check
                                                // above reads.
                                                if (url != null && modified == up.readLong("prefsKeyPdfModified_${url}"))
                                                    up.edit().putLong("prefsKeyLastReuploadForUrl_${url}", System.currentTimeMillis()).apply()
                                                recordResult(project, uploadedUrl)
                                            } else
                                                recordResult(project, "")
                                        }
                                    } else
                                        recordResult(project, "")
                                }
                            }
                        }
                    }
                }

                // Local files that match the project's URL, and raw PDFs marked as modified or
                // flattened, are reuploaded with no URL, so the reupload throttle does not apply
                // to them.
                if (project.isPathSameAsUrl() || (project.isRawPdf && (up.contains("prefsKeyPdfModified_${project.url}") || up.readBoolean(
                        "prefsKeyPdfFlattenedForUrl_${project.url}"
                    )))
                ) {
                    reupload(File(project.path), null)
                } else if (project.isRawPdf) {
                    // Other raw PDFs first resolve their existing link in the caller's scope, and
                    // that link becomes the throttle key for reupload.
                    pingForExistingLinkInScope(project.url, scope, caller = "PDF merge") {
                        reupload(File(project.path), it)
                    }
                } else if (urlByProject.containsKey(project)) {
                    mergeIfDoneUploading()
                } else if (project.pages.isNotEmpty()) {
                    uploadAndMerge()
                } else {
                    // A project without pages is fetched first; if it still has none afterwards,
                    // it is recorded empty.
                    service.fetchProject(project.remoteId) {
                        if (project.pages.isNotEmpty()) uploadAndMerge() else recordResult(project, "")
                    }
                }
            }
        } else {
            d("Merge ${projects.joinToString { it.getTitle() }}")
            // Server-side path: the service merges the projects itself, and onMergeCompleted
            // receives the upload location along with the original intent.
            service.mergeProjects(projects, service.serviceScope) { uploadedTo -> service.onMergeCompleted(uploadedTo, projects, intent, up) }
        }
    }
}
