package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.StreamCopier
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fileNameFromUrl
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.Request

object Http {
    /** How a file download ended. */
    enum class Status { SUCCESS, FAILED }
}

/**
 * Downloads [url] into [localOutputPath] (a path, or a file name in the cache folder; the url's
 * file name there when null). A file already there is kept unless [overwrite]. [callback] gets
 * the outcome and the file on the main thread; the file is returned, null when it failed.
 */
suspend fun downloadFile(
    context: Context,
    url: String,
    localOutputPath: String? = null,
    overwrite: Boolean = false,
    callback: ((status: Http.Status, File) -> Unit)? = null
): File? {
    val target = when {
        localOutputPath == null -> File(context.cacheDir, url.fileNameFromUrl())
        localOutputPath.contains('/') -> File(localOutputPath)
        else -> File(context.cacheDir, localOutputPath)
    }

    val done = withContext(ioDispatcher) {
        if (target.exists() && !overwrite)
            return@withContext true

        try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null)
                    return@use false

                target.parentFile?.mkdirs()
                val partial = File(target.path + ".part")
                partial.outputStream().use { out -> StreamCopier(body.byteStream(), out)() }
                target.delete()
                partial.renameTo(target)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger2.warn("Download failed: $url", t)
            false
        }
    }

    withContext(mainDispatcher) {
        callback?.invoke(if (done) Http.Status.SUCCESS else Http.Status.FAILED, target)
    }

    return target.takeIf { done }
}
