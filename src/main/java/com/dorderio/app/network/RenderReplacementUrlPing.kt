/*
 * Resolves one image URL inside a page's SVG during client rendering and records that this URL is
 * finished. The replacement URL is pinged first: on HTTP 200 the original URL is swapped for it, a
 * plain-HTTP URL is otherwise upgraded to HTTPS, and any other URL is left alone. The SVG text
 * lives in a shared reference guarded by svgMutex and is read from svgFile lazily. The per-page
 * replacement maps and the waiting counter are guarded by the service-wide mutex. The call that
 * empties the page's map with text loaded writes the SVG back to svgFile.
 */
package com.dorderio.app.network

import android.content.Intent
import android.util.LongSparseArray
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.readAsString
import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pings the [replacementUrl] and replaces [url] in the [svg] if necessary.
 *
 * @param urlReplacement The replacement URLs for the page [id].
 */
internal suspend fun renderReplacementUrlPing(
    replacementUrl: String,
    url: String,
    svgMutex: Mutex,
    service: DownloadProjectService,
    id: Long,
    svg: Ref.ObjectRef<String?>,
    svgFile: File,
    urlReplacement: MutableMap<String, String>,
    imageUrlReplacement: LongSparseArray<MutableMap<String, String>>,
    waitingUrlReplacements: Ref.IntRef,
    requestId: String,
    loadedSvgs: Ref.BooleanRef,
    svgDataForPage: Map<Long, SvgData?>,
    pages: IntArray,
    fontSources: Ref.IntRef,
    waitingFonts: Ref.IntRef,
    imageUrlsToReplace: Ref.IntRef,
    inProgressSnackbarWasShown: Ref.BooleanRef,
    progressUpdated: BooleanArray,
    project: Project,
    intent: Intent
) {
    // Ping the replacement URL
    val code = pingForExistingLink(replacementUrl, 1, "Client rendering replacement URL ping").second

    // If the URL is not OK and not plain HTTP, the SVG is kept as is
    if (code == HttpURLConnection.HTTP_OK || url.startsWith("http://")) {
        // svgMutex serializes the load-modify-store on the shared SVG text, so concurrent pings
        // for the same page do not overwrite each other's replacements.
        svgMutex.withLock {
            try {
                // Only the first ping to edit this page reads the text from disk; later pings
                // reuse the in-memory copy.
                if (svg.element === null)
                    svg.element = FileInputStream(svgFile).readAsString()

                svg.element = when {
                    code != HttpURLConnection.HTTP_OK -> svg.element!!.replace(
                        url,
                        url.replaceFirst("http://", "https://")
                    )
                    else -> svg.element!!.replace(url, replacementUrl)
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine still stops; other errors are logged
                // and the SVG text is left as it was.
                if (t is CancellationException)
                    throw t
                logException(6, t)
            }
        }
    }

    val containsMoreUrlReplacements = DownloadProjectService.mutex.withLock {
        // Once the page's last URL is removed, the page's entry is also dropped from
        // imageUrlReplacement.
        urlReplacement.remove(url)

        if (urlReplacement.isEmpty())
             imageUrlReplacement.remove(id)

        // A null SVG means no ping for this page has loaded the text, so no file is written here
        // even if the map is now empty.
        val containsMore = urlReplacement.isNotEmpty() || svg.element === null
        if (containsMore)
            waitingUrlReplacements.element--
        containsMore
    }

    if (containsMoreUrlReplacements) {
        service.showProgress(0f, requestId, "replacement URL ping for page ID $id - $url -> $replacementUrl", loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, project)
    } else {
        // Save the final SVG
        try {
            FileOutputStream(svgFile).useSuspending {
                svg.element?.let { svgText -> it.write(svgText.toByteArray()) }
            }

            // The counter is decremented only after the write succeeds; a failed write skips the
            // decrement.
            DownloadProjectService.mutex.withLock {
                waitingUrlReplacements.element--
            }
            service.showProgress(
                0f,
                requestId,
                "replacement URL ping for page ID $id - $url -> $replacementUrl",
                loadedSvgs,
                svgDataForPage,
                pages,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project
            )
        } catch (t: Throwable) {
            if (t is CancellationException)
                throw t
            logException(6, t)

            // onRenderFailed runs on the main dispatcher with the intent passed in.
            withContext(mainDispatcher) {
                service.onRenderFailed(intent)
            }
        }
    }
}
