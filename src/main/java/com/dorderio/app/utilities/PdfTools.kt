/*
 * Builds a project's page list from a PDF document and, for projects that are not print ready,
 * picks a layout format, bleed and slug, then stores them in user preferences keyed by the
 * project's raw PDF path. All work runs under the project's mutex, so calls for the same project
 * run one at a time. Each page is sized either straight from the PDF when the project is print
 * ready, or by matching its rendered size in points against known formats, with a fallback to
 * pixels at 96 DPI. After the loop, the first page's render result sets the project format, and
 * when no format matches, the size is clamped to the paper limits for the unit.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.base.putObject
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

internal suspend fun PdfDocument.fillPagesFromDocument(project: Project, folder: File) = project.mutex.withLock {
    // Skips the work when pages already exist and the project is print ready; a project that is
    // not print ready is rebuilt on every call.
    if (project.pages.isNotEmpty() && project.isPrintReady) return@withLock

    val pageCount = getPageCount()
    // The formats and sections are fetched only when there is at least one page, so an empty
    // document never touches the repository.
    val originallyMatchingFormats = if (pageCount > 0) Dorderio.formatsRepository.getFormats() else emptyList()
    val sizes = if (pageCount > 0) Dorderio.formatsRepository.currentFormatSections else emptyList()
    // Holds the first page's render result, which later decides the project-wide format.
    var printReadyResult: PdfDocument.PageRenderResult? = null
    val pages = ArrayList<Page>()

    for (pageNumber in 0 until pageCount) {
        val pageUnitSize =
            when {
                project.isPrintReady -> {
                    // This line is evaluated only for its non-null assertions, so it throws when a
                    // print-ready project has no layout format or no unit.
                    project.getLayoutFormat()!!.unit!!
                    getPageSize(pageNumber)
                }
                else -> {
                    val pageResult = renderPage(pageNumber)

                    if (pageNumber == 0)
                        printReadyResult = pageResult

                    // The sizes are compared in points with a tolerance of 16.
                    val formatsMatchingThisPagesSize = getFormatsMatchingSize(pageResult.size, "pt", originallyMatchingFormats, sizes, 16f)
                    val units = getPaperUnitFilter().units
                    // Prefer a format in one of the selected units, else any format with a unit other than px
                    val formatMatchingThisPagesSize = formatsMatchingThisPagesSize.firstOrNull { it.unit != null && it.unit in units }
                        ?: formatsMatchingThisPagesSize.firstOrNull { it.unit != null && it.unit != "px" }

                    if (formatMatchingThisPagesSize != null) {
                        formatMatchingThisPagesSize.unit!!
                        // The page is rendered again here, and the size, bleed and slug all come
                        // from this second result.
                        val pageResult = renderPage(pageNumber)
                        project.setProjectFormat(formatMatchingThisPagesSize.clone())
                        project.setBleed(pageResult.bleed)
                        project.setSlug(pageResult.slug)
                        // Each matching page overwrites these preferences, so the values stored
                        // last belong to the last matching page.
                        userPrefs.putObject("prefsKeyPdfFormatForPath_" + project.getRawPdfPath(), formatMatchingThisPagesSize, null)
                        userPrefs.putObject("prefsKeyPdfBleedForPath_" + project.getRawPdfPath(), pageResult.bleed, null)
                        userPrefs.putObject("prefsKeyPdfSlugForPath_" + project.getRawPdfPath(), pageResult.slug, null)
                        pageResult.size
                    } else {
                        // Without a matching format, the page is kept in pixels, so 612×792 pt
                        // becomes 816×1056 px at 96 DPI.
                        Size(
                            toPixels("pt", pageResult.size.currentWidth, 96F),
                            toPixels("pt", pageResult.size.currentHeight, 96F)
                        )
                    }
                }
            }

        Page().also {
            it.path = File(folder, "$pageNumber.jpg").path
            it.width = pageUnitSize.currentWidth
            it.height = pageUnitSize.currentHeight
            // The format is read after this page's setProjectFormat call, so a page that just
            // matched gets the new format's unit.
            it.unit = project.getLayoutFormat()?.unit ?: "px"

            pages += it
        }
    }

    // An empty document leaves any existing page list untouched.
    if (pageCount > 0)
        project.pages = CopyOnWriteArrayList(pages)

    if (!project.isPrintReady) {
        printReadyResult?.let {
            // The same preference as in the loop applies, but here any match at all is the last
            // resort, even a px format.
            val printReadyResultFormat = getFormatsMatchingSize(it.size, "pt", originallyMatchingFormats, sizes, 16f).let { matches ->
                val units = getPaperUnitFilter().units
                matches.firstOrNull { f -> f.unit != null && f.unit in units }
                    ?: matches.firstOrNull { f -> f.unit != null && f.unit != "px" }
                    ?: matches.firstOrNull()
            }
            val projectFormat =
                if (printReadyResultFormat != null) {
                    printReadyResultFormat.also {
                        // renderPage is called here with no page number, unlike the calls inside
                        // the loop.
                        val pageResult = renderPage()
                        project.setBleed(pageResult.bleed)
                        project.setSlug(pageResult.slug)
                    }
                } else {
                    LayoutFormat().also {
                        // ALL_SIZES is mapped to AUTO, and the first unit of the chosen filter
                        // becomes the new format's unit.
                        val unit = getPaperUnitFilter().let { it1 -> if (it1 == UnitFilter.ALL_SIZES) UnitFilter.AUTO else it1 }
                            .units.first()

                        val pageResult = renderPage()
                        project.setBleed(pageResult.bleed)
                        project.setSlug(pageResult.slug)

                        var width = pageResult.size.width
                        var height = pageResult.size.height

                        // Fit the page size within the limits of the paper size for the unit
                        Dorderio.sizeRepository.sizeLimits.firstOrNull { it.unit == unit }
                            ?.let {
                                if (width > it.maxWidth || height > it.maxHeight) {
                                    val fitted = fitSize(width, height, it.maxWidth.toFloat(), it.maxHeight.toFloat())
                                    width = fitted.currentWidth
                                    height = fitted.currentHeight
                                }
                                // Scales both sides by the larger ratio so that both reach their
                                // minimums; for example, 10×40 with a minimum of 20×20 gives a
                                // factor of 2 and a result of 20×80.
                                if (width < it.minWidth || height < it.minHeight) {
                                    val wScale = if (width > 0f) it.minWidth.toFloat() / width else 1f
                                    val hScale = if (height > 0f) it.minHeight.toFloat() / height else 1f
                                    val factor = max(wScale, hScale)
                                    width *= factor
                                    height *= factor
                                }
                                // Upscaling can overshoot the maximum; for example, 20×80 with a
                                // maxHeight of 60 falls back to half the maximum size.
                                if (width <= 0f || height <= 0f || width > it.maxWidth || height > it.maxHeight) {
                                    width = it.maxWidth.toFloat() / 2f
                                    height = it.maxHeight.toFloat() / 2f
                                }
                            }

                        it.width = width
                        it.height = height
                        it.unit = unit
                    }
                }
            project.setProjectFormat(projectFormat)
            // The format is read back from the project after it is set, so the stored value is
            // whatever setProjectFormat kept.
            userPrefs.putObject("prefsKeyPdfFormatForPath_" + project.getRawPdfPath(), project.getLayoutFormat()!!, null)
            userPrefs.putObject("prefsKeyPdfBleedForPath_" + project.getRawPdfPath(), project.getBleed(), null)
            userPrefs.putObject("prefsKeyPdfSlugForPath_" + project.getRawPdfPath(), project.getSlug(), null)
        }
    }
}
