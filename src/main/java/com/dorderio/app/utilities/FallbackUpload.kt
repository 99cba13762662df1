package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source

/**
 * The file part of the direct (fallback) upload: the file is written in chunks, and the progress
 * goes on from where the signed upload stopped ([startProgress]) up to 1. When [progress] answers
 * false the upload is cancelled and reported CANCELED once.
 */
internal class FallbackUploadBody(
    private val file: File,
    private val mimeType: String,
    private val url: String,
    private val key: String,
    private val startProgress: Float,
    private val logPath: String,
    private val progress: ((transferProgress: Float) -> Boolean)?,
    private val done: Ref.BooleanRef,
    private val call: Ref.ObjectRef<Call?>,
    private val completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)?
) : RequestBody() {
    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        val length = file.length().toFloat()

        file.source().use { source ->
            var written = 0L
            var read = source.read(sink.buffer, 2048L)

            while (read != -1L) {
                written += read
                sink.flush()
                val transferProgress = startProgress + (1f - startProgress) * (if (length > 0f) written / length else 1f)

                if (transferProgress <= 1f && progress?.invoke(transferProgress) == false) {
                    call.element?.cancel()

                    if (!done.element) {
                        done.element = true
                        Logger2.logDebug("Direct upload cancelled: $logPath")
                        completion?.invoke(FileUpload.CANCELED, url, key, true)
                        file.removeFileIfInCache(logPath)
                    }
                    return
                }

                read = source.read(sink.buffer, 2048L)
            }
        }
    }
}

/**
 * The answer to the direct (fallback) upload of [file] into [folder]: reported once as COMPLETED
 * (a success status) or FAILED, with the fallback's address and key; the cached copy goes then.
 */
internal class DirectUploadCallback(
    private val logPath: String,
    private val url: String,
    private val key: String,
    private val done: Ref.BooleanRef,
    private val call: Ref.ObjectRef<Call?>,
    private val completion: ((transferState: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)?,
    private val file: File,
    private val folder: String
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use { finish(if (it.isSuccessful) FileUpload.COMPLETED else FileUpload.FAILED) }
    }

    override fun onFailure(call: Call, e: IOException) {
        Logger2.warn("Direct upload to $folder failed: $logPath", e)
        finish(if (call.isCanceled()) FileUpload.CANCELED else FileUpload.FAILED)
    }

    private fun finish(state: FileUpload) {
        if (done.element)
            return

        done.element = true
        this.call.element = null
        Logger2.logDebug("Direct upload state for $logPath: $state")
        completion?.invoke(state, url, key, true)
        file.removeFileIfInCache(logPath)
    }
}
