package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.AudioReader
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.base.filesDir
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.isRemoteUrl
import com.dorderio.core.util.stripQueryAndPath
import com.dorderio.core.util.uiThread
import java.io.File
import java.util.concurrent.CancellationException
import okhttp3.Call
import okhttp3.Request

/**
 * Creates an audio part from a URI, downloading it to a cache file first if it is a web URL, reads the audio
 * information from the resulting path and passes the part or a possible error to the callback.
 *
 * @param [uri] The web URL or local path of the audio
 * @param [callback] The code to run with the result of this operation
 * @param [onHeavyProcessing] The code to run when the heavy processing of this operation begins (downloading the
 * [uri] at present)
 */
private suspend fun createAudio(
    uri: String,
    callback: suspend AsyncContext<Context>.(part: VideoPart?, e: Throwable?) -> Unit,
    onHeavyProcessing: ((Call) -> Unit)?,
    context: AsyncContext<Context>
) {
    // Only true once a remote URI has been fully written to the cache file, so local paths never
    // get a source URL.
    var downloaded = false

    val path = if (!uri.isRemoteUrl) uri else run {
        val call = httpClient.newCall(
            Request.Builder().url(uri).build()
        )

        try {
            // The last path segment names the cache folder, with separators replaced so it stays a
            // single directory level.
            val cacheName = uri.substringAfterLast('/', uri).replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_')
            val cacheDir = File(filesDir, cacheName).apply {
                mkdirs()
            }
            val cache = File(cacheDir, uri.stripQueryAndPath.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))

            // The call is handed over on the UI thread before it runs, so the receiver can cancel
            // it while the download blocks.
            context.uiThread {
                onHeavyProcessing?.invoke(call)
            }

            val response = call.execute()

            // The body is copied into the cache file and both streams are closed, even if the copy
            // fails.
            response.body!!.source().inputStream().cacheStream(cache)

            downloaded = true
            cache.path
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A cancelled download is reported without an error
            callback(context, null, if (call.isCanceled()) null else e)
            return
        }
    }

    var error: Throwable? = null

    // A read failure is kept as the error and leaves audio null, so the callback gets no part.
    val audio = try {
        AudioReader.read(path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error = e
        null
    }

    if (audio != null) {
        val part = VideoPart(VideoPart.Type.AUDIO)
        // Only downloaded audio keeps its remote URL; the path always points at the local file.
        if (downloaded) {
            part.originalUri = uri
        }
        part.path = path
        part.baseDuration = audio.duration
        callback(context, part, null)
    } else {
        callback(context, null, error)
    }
}
