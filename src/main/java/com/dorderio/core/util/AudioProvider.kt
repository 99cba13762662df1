package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.dorderio.core.base.filesDirSafe
import com.dorderio.presentations.R
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Audio picked for the app: copied into a temporary file ("audio_temp_" ...), with its duration and
 * date read like a video's (VideoProvider).
 */
object AudioProvider {
    private const val TEMP_PREFIX = "audio_temp_"

    /** [time]: when the audio was recorded (ms since the epoch, 0 when unknown); [duration] in ms. */
    class AudioMetadata(val time: Long, val duration: Long)

    class AudioInfo(val id: Long, val uri: Uri, val name: String?, val metadata: AudioMetadata)

    /**
     * Takes the audio of a picker result ([intent]), copies it into a temporary file and passes it
     * with its metadata to [callback] on the main thread, or null when that fails (or it is a web
     * link and [disableOnlineOptions] is set).
     */
    fun fetchAudio(intent: Intent?, activity: Activity, disableOnlineOptions: Boolean, callback: (AudioInfo?) -> Unit) {
        val dialog = activity.showProgressDialogRes(R.string.loading, null, true)

        activity.lifecycleScope.launch(ioDispatcher) {
            val info = try {
                val uri = intent?.let { getUriFromIntent(it) }
                when {
                    uri == null -> null
                    uri.toString().isWebUrl() && disableOnlineOptions -> null
                    else -> storeAudio(uri, activity)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(Log.ERROR, e)
                null
            }

            withContext(mainDispatcher) {
                dialog?.dismissSafely()
                callback(info)
            }
        }
    }

    /** Deletes the temporary copies. */
    fun deleteTemporaryFiles(context: Context?) = deleteTempFiles(context?.filesDir ?: filesDirSafe, TEMP_PREFIX)

    private suspend fun storeAudio(uri: Uri, context: Context): AudioInfo? {
        val name = displayName(uri, context)
        val extension = name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "m4a"
        val file = File(context.filesDir, "$TEMP_PREFIX${UUID.randomUUID()}.$extension")

        if (uri.scheme == "file")
            File(uri.path!!).copyTo(file, overwrite = true)
        else if (uri.toString().isWebUrl())
            java.net.URL(uri.toString()).openStream().use { input -> input.copyStreamTo(file.outputStream()) }
        else
            context.contentResolver.openInputStream(uri)?.use { input -> input.copyStreamTo(file.outputStream()) }
                ?: return null

        val metadata = VideoProvider.getMetadataSafe(file.path, context) ?: return null
        val (external, _) = MediaProvider.getExternalMedia(uri, context)

        return AudioInfo(
            id = external.id.toLong(),
            uri = file.asFileUri(),
            name = name ?: file.name,
            metadata = AudioMetadata(if (metadata.date > 0L) metadata.date else external.dateTaken, metadata.duration)
        )
    }
}
