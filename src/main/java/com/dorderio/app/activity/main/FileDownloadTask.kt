/*
 * Decodes a base64 data URL into an export file, showing an ongoing notification while it writes.
 * It then announces the download, opens a video redirect inside this app, or hands the file to
 * another app through a share intent. The one suspend invoke runs the whole flow: it picks a
 * directory, has the format create the file, writes on the IO dispatcher, and switches to the main
 * dispatcher for events and activity calls. Failures other than coroutine cancellation are logged
 * and turned into an error notification whose tap opens the issue-report redirect. The activity's
 * errorNotification builder is shared state: it is read for the ongoing notification and set to
 * null once writing ends or fails.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.network.OnDownload
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.mimeTypeOf
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.core.base.appFilesDir
import com.dorderio.core.base.formatString
import com.dorderio.core.base.notificationsShowAppName
import com.dorderio.core.base.string
import com.dorderio.core.base.themeColor
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.notificationChannel
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withTitle
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.internals.AnkoInternals
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

private class FileDownloadTask(
    private val shareToPackage: String?,
    private val format: Format,
    private val activity: DesignEditorActivity,
    private val nameWithoutExtension: String,
    private val mimeType: String,
    private val nameWithExtension: String,
    private val notificationId: Int,
    private val dataUrl: String,
    private val project: Project,
    private val export: DesignEditorActivity.ExportRequest
) {
    suspend operator fun invoke(manager: NotificationManager) {
        // The try yields null on success or the caught throwable, so the error reporting below
        // runs outside the try, and a failure inside it is not caught again.
        val error: Throwable? = try {
            // Returning from this block skips the rest of the download without reporting a failure
            run download@{
                val sharing = shareToPackage != null
                // Sharing to this app's own package counts as sharing but not as sharing to
                // another app, so dir stays null and onDownloaded still runs.
                val shareToOtherApp = sharing && shareToPackage != App.THIS.packageName()
                // Files for other apps go into app-files subfolders, split between video and other
                // MIME types; null leaves the location to createExportFile.
                val dir = when {
                    shareToOtherApp && mimeType.startsWith("video") -> File(appFilesDir, "shared_videos")
                    shareToOtherApp -> File(appFilesDir, "shared_images")
                    else -> null
                }
                val (file, uri) = format.createExportFile(activity, nameWithoutExtension, dir, shareToOtherApp)

                activity.errorNotification
                    ?.setContentText(nameWithExtension)
                    ?.withTitle(string(R.string.downloading_file))
                // Without an errorNotification builder the download is abandoned silently, before
                // anything is written.
                val ongoing = activity.errorNotification?.build() ?: return@download
                manager.notify(notificationId, ongoing)

                // substringAfter falls back to the whole string, so input without the marker is
                // decoded as-is; for example "data:image/png;base64,iVBO" yields "iVBO".
                val base64 = dataUrl.substringAfter(";base64,", dataUrl)

                // A content URI from createExportFile is written through the content resolver,
                // otherwise the file is written directly. If the resolver gives no stream, the
                // ongoing notification is removed and the task ends without reporting an error.
                val stream: OutputStream = if (uri != null) {
                    activity.contentResolver?.openOutputStream(uri) ?: run {
                        activity.errorNotification = null
                        manager.cancel(notificationId)
                        return@download
                    }
                } else {
                    FileOutputStream(file)
                }
                withContext(ioDispatcher) {
                    // use closes the stream even if the write throws, and a decode failure reaches
                    // the catch below.
                    stream.use { os -> os.write(Base64.decode(base64, 0)) }
                }

                activity.errorNotification = null
                manager.cancel(notificationId)

                // Registering the download is skipped only for shares to other apps.
                if (!shareToOtherApp) OnDownload.onDownloaded(activity, file, null, mimeType)

                val path = file.path
                val text = "${if (!sharing) string(R.string.download_complete) else string(R.string.processing)}\n$nameWithExtension"
                // Plain downloads get "complete" text and an OPEN action, while any share gets
                // "processing" text and no action. The last field is a one-element JSON list
                // holding the file path.
                val progress = ConversionStatus(
                    "cmdFileDownloaded",
                    path,
                    0,
                    100,
                    false,
                    !sharing,
                    text,
                    if (sharing) null else FileAction.OPEN,
                    toJson(object : TypeToken<List<String>>() {}, listOf(file.path))
                )
                val event = Event("cmdFileDownloaded", progress)
                withContext(mainDispatcher) { event.send() }

                // Videos shared to this app open through a video redirect when the flavor check
                // passes. Other shares grant the target package read access to a FileProvider URI
                // and start the share intent.
                if (shareToPackage == App.THIS.packageName() && mimeType.startsWith("video") && isVideoOrSompFlavor()) {
                    val redirect = RedirectTarget.VideoRedirect(file.path, file.extension)
                    withContext(mainDispatcher) {
                        activity.openInRedirect(redirect)
                    }
                } else if (sharing) {
                    val intentUri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        file
                    )
                    activity.grantUriPermission(
                        shareToPackage,
                        intentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    val type = mimeTypeOf(file.extension) ?: "application/octet-stream"
                    val shareExtra = project.createShareIntent(
                        listOf(intentUri),
                        shareToPackage,
                        type
                    )
                    shareExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    withContext(mainDispatcher) {
                        activity.startActivity(shareExtra)
                    }
                }
            }
            null
        } catch (t: Throwable) {
            // Cancellation is rethrown, so a cancelled task shows no error notification and does
            // not reach onDownloadFinished.
            if (t is CancellationException) throw t
            Logger2.logThrowable(6, t)
            t
        }

        if (error != null) {
            activity.errorNotification = null

            val channelId = notificationChannel(manager, "2.info", string(R.string.system))

            val errorBuilder = NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setColor(themeColor(activity))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(formatString(R.string.failed_to_download_s, nameWithExtension))

            // The app name is set as the title only when notificationsShowAppName returns false.
            if (!notificationsShowAppName())
                errorBuilder.setContentTitle(string(R.string.app_name_full))

            // notificationId doubles as the request code. The intent opens RedirectActivity at the
            // report-issue target with an item made of the format id plus "_save_error".
            val pi = PendingIntent.getActivity(
                activity,
                notificationId,
                AnkoInternals.createIntent(
                    activity,
                    RedirectActivity::class.java,
                    "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                    "item" to "${format.id()}_save_error"
                ),
                pendingIntentFlags()
            )

            errorBuilder
                .setContentIntent(pi)
                .addAction(
                    R.drawable.ic_send_24dp,
                    formatString(R.string.contact_s, AppInfo.brandName()),
                    pi
                )
            // Posting under the same id replaces any ongoing download notification still shown.
            manager.notify(notificationId, errorBuilder.build())

            // In this task sendDownloadedEvent is called only on the failure path.
            withContext(mainDispatcher) { activity.sendDownloadedEvent(project, nameWithExtension, export) }
        }

        withContext(mainDispatcher) { activity.onDownloadFinished() }
    }
}
