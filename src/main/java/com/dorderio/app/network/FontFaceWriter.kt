/*
 * Writes @font-face CSS rules for a project's fonts while the font downloads run on a separate
 * handler thread. Each family and style pair is fetched once, and its local URL is reused for
 * every weight variant of that style. Download callbacks move to the IO dispatcher, update shared
 * counters under the service mutex, and then report progress. The writer is closed when writing
 * ends.
 */
package com.dorderio.app.network

import android.os.Handler
import android.os.HandlerThread
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.getFontWeightVariants
import com.dorderio.app.utilities.writeFontFace as writeFontFaceRule
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.toUri
import java.io.BufferedWriter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * The Ref wrappers let the asynchronous callbacks change flags and counters that the caller also
 * reads. waitingFonts must start at the number of entries in fonts: if it starts lower, the font
 * thread quits too early, and if higher, it never quits.
 */
private fun DownloadProjectService.writeFontFaces(
    writer: BufferedWriter,
    handlerThread: HandlerThread,
    fonts: Map<Pair<String, String>, String>,
    pages: IntArray,
    fontError: Ref.BooleanRef,
    waitingFonts: Ref.IntRef,
    requestId: String,
    loadedSvgs: Ref.BooleanRef,
    svgDataForPage: Map<Long, SvgData?>,
    fontSources: Ref.IntRef,
    imageUrlsToReplace: Ref.IntRef,
    waitingUrlReplacements: Ref.IntRef,
    inProgressSnackbarWasShown: Ref.BooleanRef,
    progressUpdated: BooleanArray,
    project: Project
) {
    // Holds the failure from the body so that a failure in finally is attached to it instead of
    // replacing it.
    var error: Throwable? = null
    try {
        val fontsCss = writer
        // Handler bound to handlerThread's looper and passed to every fetch, which is why the
        // thread may only quit after the last callback.
        val handler = Handler(handlerThread.looper)

        fonts.forEach { (familyAndStyle, url) ->
            val localUrl = Fonts.fetch(handler, url) { success ->
                scope.launch(ioDispatcher) {
                    // The lock serializes the decrement across concurrent callbacks, so with two
                    // fonts and a counter of 2, exactly one callback sees it reach 0.
                    DownloadProjectService.mutex.withLock {
                        // One failed download flags the whole batch, and nothing here ever resets
                        // the flag.
                        if (!success)
                            fontError.element = true

                        // The font thread is no longer needed once the last font is done
                        if (--waitingFonts.element == 0)
                            handlerThread.quit()
                    }

                    // Progress is reported outside the lock and after the counter update, so it
                    // already counts this font as done.
                    showProgress(
                        0f,
                        requestId,
                        "prepared font $familyAndStyle",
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
                }
            }.toUri().toString() // Ensure the URL was encoded properly

            val family = familyAndStyle.first
            // One style string can expand to several weight variants, and each gets its own rule
            // pointing at the same local URL.
            val languageSubsets = familyAndStyle.second.getFontWeightVariants()

            languageSubsets.forEach { languageSubset ->
                fontsCss.writeFontFaceRule(family, languageSubset, localUrl)
            }
        }
    } catch (t: Throwable) {
        error = t
        // Rethrown unchanged, because the catch only records the error for the finally block.
        throw t
    } finally {
        // A failure while closing is only attached to an earlier error, never thrown on its own
        val closeError = try {
            writer.close()
            null
        } catch (e: CancellationException) {
            // Cancellation during close is propagated instead of being kept as a close error.
            throw e
        } catch (t: Throwable) {
            t
        }
        if (closeError != null) error?.addSuppressed(closeError)
    }
}
