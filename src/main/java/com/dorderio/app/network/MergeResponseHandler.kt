/*
 * Turns the API result of a merge request into the service's notification for sourceUrl. When the
 * result has data, it shows queue progress. That notification lists the projects whose upload
 * failed, adds a re-merge action when two or more failed, and adds an upgrade action when
 * canAccessPdf() is false. When there is no data, it shows a failure whose retry intent rebuilds
 * the merge for every project in urls. The urls map is only read here.
 */
package com.dorderio.app.network

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.canAccessPdf
import com.dorderio.app.utilities.getQueueMessage
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R

import org.jetbrains.anko.internals.AnkoInternals

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Handles the API response of a merge request.
 *
 * Transforms [ApiResult] into updated notifications showing queue status,
 * including upgrade prompts for restricted users and retry options for failures.
 */
class MergeResponseHandler(
    private val service: PdfMergeService,
    private val sourceUrl: String,
    private val urls: MutableMap<Project, String>
) {
    suspend operator fun invoke(result: ApiResult<*>) {
        val response = result.data

        if (response != null) {
            // The data is expected to be a JSONObject. A missing queue_size gives 0 from optInt,
            // and a failed cast or any other error also falls back to 0.
            val queueSize = try {
                (response as JSONObject).optInt("queue_size")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Throwable) {
                0
            }

            // The request code and the item extra both use the notification id of sourceUrl,
            // keeping this PendingIntent apart from those of other sources.
            val upgrade = if (!canAccessPdf()) {
                PendingIntent.getActivity(
                    service,
                    NotificationService.getNotificationId(sourceUrl),
                    AnkoInternals.createIntent(
                        service,
                        UpgradeActivity::class.java,
                        arrayOf("argReason" to "Convert faster", "item" to NotificationService.getNotificationId(sourceUrl))
                    ),
                    pendingIntentFlags()
                )
            } else null

            service.showProgress(
                id = sourceUrl,
                text = getQueueMessage(queueSize),
                progress = getTextResource(R.string.merge_pdfs),
                addAction = { nb ->
                    // projects whose upload failed are stored with an empty URL
                    urls.filterValues { it.isEmpty() }.keys.toList().let {
                        // Failed projects are shown one per line in an expanded text style, so two
                        // failures give two failed_to_process_s lines.
                        if (it.isNotEmpty()) {
                            nb.setStyle(
                                NotificationCompat.BigTextStyle()
                                    .setBigContentTitle(getQueueMessage(queueSize))
                                    .bigText(
                                        it.joinToString("\n") { project ->
                                            getString(R.string.failed_to_process_s, project.getTitle())
                                        }
                                    )
                            )

                            // With one failed project only the text is shown. With three, a merge
                            // action for those three is added, and its PendingIntent is keyed by
                            // the list's string.
                            if (it.size > 1)
                                nb.addAction(
                                    icon = R.drawable.ic_call_merge_24dp,
                                    title = R.string.merge_pdfs,
                                    pendingIntent = service.createPendingIntent(it.toString(), PdfMergeService.createIntent(service, it))
                                )
                        }
                    }

                    if (upgrade != null)
                        nb.addAction(
                            icon = R.drawable.ic_trending_up_24dp,
                            title = R.string.upgrade_for_faster_processing,
                            pendingIntent = upgrade
                        )
                }
            )
        } else {
            // The retry rebuilds the merge for all projects and passes the current URLs under URLS
            // as JSON, including the empty ones of failed uploads.
            val projects = urls.keys.toList()
            val i = PdfMergeService.createIntent(service, projects)
                .putExtra("URLS", toJson(UrlCollectionTypeToken(), urls.values))

            service.showFailure(
                intent = i,
                id = sourceUrl,
                text = getString(R.string.failed_to_process_s, "PDF"),
                processingTitle = getTextResource(R.string.merge_pdfs)
            )
        }
    }
}
