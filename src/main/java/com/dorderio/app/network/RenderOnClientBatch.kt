/*
 * Turns one batch of API results into page SVG files and then either reports failure or starts the
 * final page render. The pages are written one by one; the image URLs and fonts they use are
 * collected along the way. Image URL replacements are then launched as separate coroutines, and
 * the font faces are written to fonts.css with a dedicated HandlerThread. The Ref counters and
 * flags are the state shared with those service calls: they count down outstanding work, and this
 * method polls them under DownloadProjectService.progressLock before it moves on.
 */
package com.dorderio.app.network

import android.content.Intent
import android.os.HandlerThread
import android.util.LongSparseArray
import androidx.core.util.valueIterator
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.SvgData as PageSvgData
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.cachedFonts
import com.dorderio.app.utilities.FontReference as FontStyle
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.fontWeight
import com.dorderio.core.base.cacheDir
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.uiDispatcher
import com.dorderio.app.utilities.useSuspending
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * Writes the SVGs of a batch of pages to the cache, replaces their image URLs and collects the fonts they use, then
 * hands over to the final render step once all of that is done.
 */
internal class RenderOnClientBatch(
    private val batchResults: List<ApiResult<JSONObject>>,
    private val imageUrlsToReplace: Ref.IntRef,
    private val waitingUrlReplacements: Ref.IntRef,
    private val fontSources: Ref.IntRef,
    private val waitingFonts: Ref.IntRef,
    private val svgDataForPage: MutableMap<Long, PageSvgData>,
    private val pages: IntArray,

    private val service: DownloadProjectService,
    private val requestId: String,
    private val project: Project,
    private val format: Format,
    private val quality: String,
    private val transparent: Boolean,
    private val loadedSvgs: Ref.BooleanRef,
    private val inProgressSnackbarWasShown: Ref.BooleanRef,
    private val progressUpdated: BooleanArray,
    private val intent: Intent,
    private val shareToPackage: String,
    private val zip: Boolean,
    private val split: Boolean,
    private val startTimeMs: Long,
    private val printOrder: PrintOrder
) {

    suspend operator fun invoke() {
        // Once shouldStop reports true, every remaining result is skipped without writing an SVG
        // or updating progress, but the loop still runs to the end.
        var stopped = false
        val svgCache = File(cacheDir, "svgProjectCache")
        svgCache.mkdirs()
        val fontsCss = File(svgCache, "fonts.css")
        // Any earlier fonts.css is removed here; it is recreated below, either by the font face
        // writer or as an empty file.
        fontsCss.delete()
        // Filled by project.writeSvg and keyed by page ID; its entries decide which replacements
        // are launched and which pages putSvgDataForPage leaves out.
        val imageUrls = LongSparseArray<Map<String, String>>()
        val fontsUsed = LinkedHashMap<String, MutableSet<FontStyle>>()
        val usedVariants = LinkedHashMap<String, MutableSet<String>>()

        for (result in batchResults) {
            val json = result.result
            // Results with any other status, or without an id or content, are skipped, so their
            // pages are missing from svgDataForPage later.
            if (result.status == 200 && json != null && json.has("id") && json.has("content")) {
                if (!stopped && service.shouldStop(requestId)) stopped = true
                else if (!stopped) {
                    val pageId = json.getLong("id")
                    val page = project.pages.firstOrNull { it.id == pageId }
                    if (page != null) {
                        // A page ID that does not match a project page stores nothing, but
                        // progress is still updated below.
                        svgDataForPage[pageId] = FileOutputStream(page.svgFile).useSuspending { stream ->
                            project.writeSvg(
                                stream, result, fontsCss, pageId, format, fontsUsed, usedVariants, imageUrls, quality,
                                transparent
                            )
                        }
                    }
                    service.updateRenderProgress(
                        0f, requestId, "prepared SVG for page ID $pageId", loadedSvgs, svgDataForPage, pages,
                        fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements,
                        inProgressSnackbarWasShown, progressUpdated, project
                    )
                }
            }
        }

        // Counts URL entries across all pages; for example, pages with 3 and 2 URLs give 5.
        imageUrlsToReplace.element = imageUrls.valueIterator().asSequence().sumOf { it.keys.size }
        waitingUrlReplacements.element = imageUrlsToReplace.element
        // The total is raised to at least 1 while the waiting count keeps the real value, so with
        // no URLs the total is 1 and nothing is awaited.
        if (imageUrlsToReplace.element < 1) imageUrlsToReplace.element = 1

        for (i in 0 until imageUrls.size()) {
            val pageId = imageUrls.keyAt(i)
            val urls = imageUrls.valueAt(i)
            val svgFile = project.pages.firstOrNull { it.id == pageId }?.svgFile
            // This mutex and SVG holder are created once per page and shared by every replacement
            // coroutine launched for that page's URLs.
            val svgLock = Mutex()
            val svg = Ref.ObjectRef<String>()
            if (svgFile == null) {
                // Nothing to replace in a page without SVG file, so its URLs are no longer awaited
                DownloadProjectService.progressLock.withLock { waitingUrlReplacements.element -= urls.size }
                continue
            }
            for ((key, value) in urls) {
                // These jobs are not awaited here; their completion is tracked only through
                // waitingUrlReplacements, which the loop below polls.
                service.scope.launch(ioDispatcher) {
                    service.replaceImageUrl(
                        value, key, svgLock, pageId, svg, svgFile, urls, imageUrls, waitingUrlReplacements, requestId,
                        loadedSvgs, svgDataForPage, pages, fontSources, waitingFonts, imageUrlsToReplace,
                        inProgressSnackbarWasShown, progressUpdated, project, intent
                    )
                }
            }
        }

        val fontsFailed = Ref.BooleanRef()
        val fontsLock = Any()
        var fontThread: HandlerThread? = null
        if (fontsUsed.isNotEmpty()) {
            val fontUrls = LinkedHashMap<Pair<String, String>, String>()
            val brandKitFonts = (cachedFonts(BrandKitContext.USER_ASSETS) ?: emptyList()).asSequence() +
                (cachedFonts(BrandKitContext.COMPANY_ASSETS) ?: emptyList())
            // A file is kept if its variant is listed in usedVariants for the family, or, when the
            // family has no usedVariants entry, if the family is in fontsUsed. Brand kit fonts
            // come first in the sequence, so they win over built-in families with the same name.
            val fontFiles = (brandKitFonts + Fonts.families)
                .filter { fontsUsed.containsKey(it.name) || usedVariants.containsKey(it.name) }
                .flatMap { font -> font.files.entries.asSequence().map { Triple(font, it.key, it.value) } }
                .filter { (font, variant) -> usedVariants[font.name]?.contains(variant) ?: fontsUsed.containsKey(font.name) }
            // The first source found for a family and variant wins
            for ((font, variant, url) in fontFiles) {
                val key = Pair(font.name, variant)
                if (!fontUrls.containsKey(key)) fontUrls[key] = url
            }
            // Only families with no source for any variant count as missing; a family with some of
            // its variants found is not a fallback case.
            val missingFonts = fontsUsed.asSequence().filter { (family) -> fontUrls.keys.none { it.first == family } }
            if (missingFonts.count() > 0) {
                // Fonts without any source fall back to the default font
                val defaultFontName = Dorderio.launchData?.let { optStringOrNull("default_font", null, it) } ?: "Lato"
                val defaultFont = Fonts.families.firstOrNull { it.name == defaultFontName }
                if (defaultFont != null) {
                    for ((family, styles) in missingFonts) {
                        for (style in styles) {
                            val italic = style.italic
                            // With no weight in the style, the weight of the default font's
                            // regular (400) variant of the same italic setting is used. For
                            // example, italic with a null weight asks for the weight of
                            // variant(400, true).
                            val variant = defaultFont.variant(
                                style.weight ?: fontWeight(defaultFont.variant(400, italic)), italic
                            )
                            // The missing family's name is mapped to a file of the default font.
                            fontUrls[Pair(family, variant)] = defaultFont.files.getValue(variant)
                        }
                    }
                }
            }
            // One source is awaited per family and variant pair.
            fontSources.element = fontUrls.size
            waitingFonts.element = fontSources.element
            // The thread is quit on every exit path below.
            val thread = HandlerThread("Font fetching")
            thread.start()
            fontThread = thread
            FileOutputStream(fontsCss).bufferedWriter().useSuspending { writer ->
                service.writeFontFaces(
                    writer, thread, fontUrls, format, pages, fontsFailed, waitingFonts, requestId, loadedSvgs,
                    svgDataForPage, fontSources, imageUrlsToReplace, waitingUrlReplacements,
                    inProgressSnackbarWasShown, progressUpdated, project
                )
            }
        } else {
            // An empty file is created so the CSS exists; a total of 1 with 0 waiting means no
            // font work is pending.
            fontsCss.createNewFile()
            fontSources.element = 1
            waitingFonts.element = 0
        }

        // This reads as (not stopped and some page lacks SVG data) or a font failed. For example,
        // with 4 pages, 3 stored and no stop, the render fails.
        if (!stopped && svgDataForPage.size < pages.size || fontsFailed.element) {
            fontThread?.quit()
            putSvgDataForPage(fontsFailed, svgDataForPage, batchResults, intent, imageUrls)
            withContext(uiDispatcher) { service.onRenderFailed(intent, requestId, project) }
            return
        }
        if (stopped || service.shouldStop(requestId)) {
            fontThread?.quit()
            return
        }

        // Wait for the font downloads and image URL replacements started above
        while (DownloadProjectService.progressLock.withLock {
                (waitingFonts.element > 0 || waitingUrlReplacements.element > 0) && !fontsFailed.element
            } && !service.isCancelled(requestId)
        ) {
            // The loop checks every 50 ms. It ends when both counters reach zero, when a font
            // fails, or when the request is cancelled.
            delay(50)
        }
        fontThread?.quit()
        // Cancellation is checked again on the UI dispatcher, because the wait above can end
        // through cancellation.
        if (withContext(uiDispatcher) { service.stopIfCancelled(requestId) }) return
        // If fonts failed, this puts nothing, because putSvgDataForPage checks the same flag.
        putSvgDataForPage(fontsFailed, svgDataForPage, batchResults, intent, imageUrls)
        if (fontsFailed.element) {
            withContext(uiDispatcher) { service.onRenderFailed(intent, requestId, project) }
        } else {
            withContext(uiDispatcher) {
                service.renderPages(
                    shareToPackage, transparent, fontsLock, pages, project, format, zip, split, intent, requestId,
                    quality, svgDataForPage, loadedSvgs, fontSources, waitingFonts, imageUrlsToReplace,
                    waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, startTimeMs, printOrder
                )
            }
        }
    }

    companion object {
        /** Puts the SVG data of the pages that have no image URLs to replace into [intent], unless [failed]. */
        fun putSvgDataForPage(
            failed: Ref.BooleanRef,
            svgDataForPage: Map<Long, PageSvgData>,
            batchResults: List<ApiResult<JSONObject>>,
            intent: Intent,
            svgs: LongSparseArray<Map<String, String>>
        ) {
            // Nothing is put when the batch failed, when no page has SVG data, or when the batch
            // was empty.
            if (!failed.element && !svgDataForPage.isEmpty() && !batchResults.isEmpty()) {
                val pagesData = LinkedHashMap<Long, PageSvgData>().apply {
                    for (e in svgDataForPage) {
                        // Pages whose IDs are keys in svgs, the pages that had image URLs, are
                        // left out. For example, data for pages 1, 2 and 3 with svgs holding 2
                        // puts pages 1 and 3.
                        if (svgs.indexOfKey(e.key) < 0)
                            put(e.key, e.value)
                    }
                }
                // The TypeToken keeps the Long keys and PageSvgData values in the JSON stored
                // under "svg_data_for_page".
                intent.putExtra("svg_data_for_page", toJson(object : TypeToken<Map<Long, PageSvgData>>() {}, pagesData))
            }
        }
    }
}
