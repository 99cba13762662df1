package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Margins
import com.dorderio.app.model.Page
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.cachedFonts
import com.dorderio.core.base.formattedString
import com.dorderio.core.util.UI
import com.dorderio.core.util.cpuDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.onConnectionAvailable
import com.dorderio.presentations.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt

class DownloadProjectService : FileNotificationService() {

    private fun renderOnClient(
        intent: Intent,
        project: Project,
        format: Format,
        quality: String?,
        transparent: Boolean,
        zip: Boolean,
        shrink: Boolean,
        split: Boolean,
        pages: IntArray,
        firstPage: Page?,
        width: Int,
        height: Int,
        bleedType: String?,
        bleed: Margins?,
        slug: Margins?,
        printOrder: PrintOrder?,
        shareToPackage: String?,
        delaySharing: Boolean,
        zipUnzip: Boolean,
        requestId: String,
        startTimeMs: Long = System.currentTimeMillis()
    ) {
        launchTask(serviceScope) {
            val (fontsFetched, fontsAlreadyLoaded) = repository.fetchFonts(
                BrandKitContext.USER_ASSETS,
                this@DownloadProjectService,
                quiet = true
            )

            if (!fontsFetched) {
                // Fonts that are already cached for both contexts let rendering go on even though
                // the fetch failed, so the whole render is retried from the start instead of
                // giving up.
                if (cachedFonts(BrandKitContext.USER_ASSETS) != null && cachedFonts(BrandKitContext.COMPANY_ASSETS) != null) {
                    if (repository.isOnline()) {
                        // This retry is recursive and has no limit, so it repeats for as long as
                        // the fetch keeps failing while the device is online.
                        renderOnClient(
                            intent, project, format, quality, transparent, zip, shrink, split, pages, firstPage,
                            width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing,
                            zipUnzip, requestId
                        )
                    } else {
                        // Offline, the user is only told once a connection is back; no render is
                        // retried from here.
                        onConnectionAvailable(this@DownloadProjectService) {
                            notifyOffline(intent, requestId)
                        }
                    }
                    return@launchTask
                }
                notifyFailure(intent, requestId, formattedString(R.string.failed_to_download_s, project.title))
                return@launchTask
            }

            val error = try {
                val svgDataForPage: Map<Int, String> = withContext(cpuDispatcher) {
                    readSvgData(intent)
                }

                var snackbarShown = false
                var svgsFetched = false
                var downloadCount = 0
                var downloadsPending = 0
                var renderCount = 0
                var rendersPending = 0
                // One entry per whole percent, so each step is only posted once
                val progressShown = BooleanArray(101)

                fun updateProgress(progress: Float, message: String) {
                    if (!isCancelled(requestId)) {
                        val base = if (svgsFetched) 0.01f else 0f
                        val svgProgress = svgDataForPage.size.toFloat() / pages.size / 4f
                        // max(1, …) keeps the division defined while no downloads have been
                        // counted yet.
                        val downloadProgress = (downloadCount - downloadsPending).toFloat() / max(1, downloadCount) / 4f + svgProgress
                        // Each quarter weighs one stage: the caller's progress, finished renders,
                        // finished downloads and fetched SVG data. Scaling by 0.99 and adding 0.01
                        // only after the SVGs arrive keeps the total within 0..1; for example, 2
                        // of 4 renders done with the other stages full gives (0.25 + 0.125 + 0.25
                        // + 0.25) * 0.99 + 0.01 ≈ 0.876, or 88%.
                        val total = (progress / 4f + ((renderCount - rendersPending).toFloat() / max(1, renderCount) / 4f + downloadProgress)) * 0.99f + base
                        val percent = 100 * total
                        val locale = Locale.US
                        logDebug("Client rendering progress: ${"%.2f".format(locale, percent)}% - $message")
                        val rounded = percent.roundToInt()
                        val showSnackbar = !snackbarShown && message.contains("show in-progress snackbar")
                        // A percent is posted once, except that the snackbar request can repost an
                        // already shown percent so that the snackbar still appears.
                        if (!progressShown[rounded] || showSnackbar) {
                            progressShown[rounded] = true
                            updateProgressNotification(
                                requestId,
                                project.title,
                                rounded,
                                total == 0f || total == 1f,
                                showSnackbar = showSnackbar,
                                ongoing = true,
                                silent = false
                            )
                            if (showSnackbar) {
                                snackbarShown = true
                            }
                        }
                    }
                }

                suspend fun showProgress(progress: Float, message: String) = withContext(UI) {
                    updateProgress(progress, message)
                }

                // The snackbar is only requested when fonts had to be fetched, because that fetch
                // took noticeable time.
                showProgress(0f, if (fontsAlreadyLoaded) "fonts already loaded" else "fetched fonts, show in-progress snackbar")

                // With fonts already loaded, the first visible update would otherwise wait for the
                // SVG fetch, so progress is reposted every 100 ms until svgsFetched is set.
                if (fontsAlreadyLoaded) {
                    launch {
                        while (!svgsFetched) {
                            delay(100)
                            withContext(UI) {
                                updateProgress(0f, "waiting for SVGs")
                            }
                        }
                    }
                }

                val calls = pages.asSequence().map { page -> project.svgCall(page, svgDataForPage) }.toList()
                val (svgs, response) = try {
                    repository.fetchSvgs(calls)
                } finally {
                    svgsFetched = true
                }
                // This flag ends the polling loop above and adds the 0.01 base to every later
                // progress value.
                svgsFetched = true
                showProgress(0f, "fetched SVGs, show in-progress snackbar")

                // 207 means the SVGs came back for rendering here, anything else goes to the server
                if (response.statusCode != 207) {
                    renderOnServer(
                        intent, project, format, quality, transparent, zip, shrink, split, pages, firstPage,
                        width, height, bleedType, bleed, slug, printOrder, shareToPackage, delaySharing,
                        zipUnzip, requestId
                    )
                } else if (!isStopped(requestId)) {
                    // Exporting writes files, so it runs on the IO dispatcher, while each progress
                    // callback switches back to UI through showProgress.
                    withContext(ioDispatcher) {
                        exportSvgs(
                            intent, project, format, quality, transparent, zip, split, svgs, svgDataForPage,
                            pages, printOrder, shareToPackage, requestId, startTimeMs
                        ) { downloads, pendingDownloads, renders, pendingRenders, progress ->
                            downloadCount = downloads
                            downloadsPending = pendingDownloads
                            renderCount = renders
                            rendersPending = pendingRenders
                            showProgress(progress, "rendering")
                        }
                    }
                }
                null
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine still stops, rather than being
                // reported as a render failure.
                if (t is CancellationException) {
                    throw t
                }
                logError(6, t)
                t
            }

            // Any other error, including one from the server fallback, goes to
            // onClientRenderFailed on the UI thread.
            if (error != null) {
                withContext(UI) {
                    onClientRenderFailed(intent)
                }
            }
        }
    }
}
