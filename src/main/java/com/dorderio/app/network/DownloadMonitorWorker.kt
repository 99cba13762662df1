/*
 * Schedules and runs a delayed hand-off of a download to DownloadMonitorService. The companion's
 * scheduleReattempt enqueues one unique WorkManager job per download id, carrying the id, URL,
 * name and retry counter as input data. When the job runs, doWork reads that data back and starts
 * the service with the counter raised again.
 */
package com.dorderio.app.network

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class DownloadMonitorWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val context = applicationContext


        try {
            // A missing id reads as 0L, which the check below treats as "no download".
            val downloadId = inputData.getLong("extra_download_id", 0L)
            val item = inputData.getString("item")
            val name = inputData.getString("text")
            val autoRetryAttempt = inputData.getInt("AUTO_RETRY_ATTEMPT", 0)

            // If any of the three values is absent, nothing is started and the work still ends in
            // success.
            if (downloadId!=0L && item != null && name != null) {
                // The counter is raised a second time here: a reattempt scheduled with
                // autoRetryAttempt 0 stores 1 in the input data, so the service receives 2.
                context.startService(
                    AnkoInternals.createIntent(
                        context,
                        DownloadMonitorService::class.java,
                        "extra_download_id" to downloadId,
                        "item" to item,
                        "text" to name,
                        "AUTO_RETRY_ATTEMPT" to (autoRetryAttempt + 1)
                    )
                )
            }
        }catch (e: Throwable) {
            // Cancellation is rethrown so WorkManager sees the stop; any other failure is
            // logged and the work asks WorkManager to retry it later.
            if (e is CancellationException)
                throw e

            Logger2.log(6, e)
            return Result.retry()
        }
        // Also reached when no service was started, so missing input is never retried.
        return Result.success()
    }

    companion object {

        /**
         * Prepares the download via [OnDownload], then enqueues a delayed [DownloadMonitorWorker] for it
         */
        suspend fun scheduleReattempt(
            context: Context,
            downloadId: Long,
            autoRetryAttempt: Int,
            url: String,
            name: String
        ) = withContext(ioDispatcher) {
            OnDownload.checkDownload(context, downloadId)

            // The work name is keyed by download id, and KEEP drops the new request while one with
            // that name is still pending or running. The delay is 3 seconds for attempt 0 and 10
            // seconds for any other attempt.
            WorkManager.getInstance(context)
                .beginUniqueWork(
                    "DownloadMonitorWorker_${downloadId}",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(DownloadMonitorWorker::class.java)
                        .setInitialDelay(if(autoRetryAttempt == 0) 3L else 10L, TimeUnit.SECONDS)
                        .setInputData(
                            Data.Builder()
                                .putLong("extra_download_id", downloadId)
                                .putString("item", url)
                                .putString("text", name)
                                .putInt("AUTO_RETRY_ATTEMPT", autoRetryAttempt + 1)
                                .build()
                        )
                        .build()
                )
                .enqueue()
        }
    }
}
