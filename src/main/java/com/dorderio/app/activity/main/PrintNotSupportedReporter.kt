/*
 * Reports that the selected print pages cannot be ordered. It logs an analytics event and
 * classifies the case. It then collects the selected pages whose size fits neither the project's
 * format nor any known print size, and passes them to checkPrintPageMatches on the main
 * dispatcher. report suspends, reads activity state on the caller's dispatcher, and switches
 * context only for that final call.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.toPixels
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.mainDispatcher
import kotlin.math.abs
import kotlinx.coroutines.withContext

class PrintNotSupportedReporter(private val activity: OrderPrintActivity) {
    suspend fun report() {
        Analytics.logEventWithData(
            "Print not supported",
            mutableMapOf<String, String?>(
                "print_pages" to activity.pages.size.toString(),
                "project_pages" to activity.project.pages.size.toString()
            ).apply {
                // project_format is added only when detectFormat returns a value, so the event may
                // lack that key.
                activity.project.detectFormat()?.let { put("project_format", it) }
            }
        )

        // A project flagged printable is reported as a live bug; false or null counts as a feature
        // request.
        val level = if (activity.project.isPrintable == true)
            Support.LIVE_BUG
        else
            Support.FEATURE_REQUEST

        val layoutFormat = activity.project.layoutFormat
        // Density handed to toPixels for every conversion, 72 for PDF projects and 96 otherwise,
        // and also forwarded to checkPrintPageMatches.
        val pixelDp = if (activity.project.isPdf) 72f else 96f
        val printSizes = activity.sizeRepository.getPrintSizes().toMap()

        // Indices of print pages that match neither the project format nor any known print size
        val printPages = arrayListOf<Int>()

        for (index in activity.pages) {
            val printPage = activity.project.pages[index]
            Logger2.debug("print page $index size ${printPage.label}")

            // Without a layout format, only pixel-unit pages are flagged and no size matching is
            // tried.
            if (layoutFormat == null) {
                if (printPage.unit == "px")
                    printPages += index

                continue
            }

            // When both the page and the project carry a format, equal format names accept the
            // page; otherwise exact width, height and unit equality with the layout format does.
            if (!printPage.format.isNullOrEmpty() && activity.project.format != null) {
                if (printPage.format == activity.project.format)
                    continue
            } else if (printPage.width.toFloat() == layoutFormat.width &&
                printPage.height.toFloat() == layoutFormat.height &&
                printPage.unit == layoutFormat.unit
            ) {
                continue
            }

            var matchesPage = false

            for ((unit, sizes) in printSizes) {
                for (size in sizes) {
                    val pageWidthPx = toPixels(printPage.unit, printPage.width.toFloat(), pixelDp)
                    val pageHeightPx = toPixels(printPage.unit, printPage.height.toFloat(), pixelDp)
                    val printWidthPx = toPixels(unit, size.currentWidth, pixelDp)
                    val printHeightPx = toPixels(unit, size.currentHeight, pixelDp)

                    // Sizes match when both converted dimensions differ by under one pixel; for
                    // example, 595.5 against 596.2 differs by 0.7 and matches.
                    if (abs(pageWidthPx - printWidthPx) < 1f && abs(pageHeightPx - printHeightPx) < 1f) {
                        Logger2.debug("print page $index (${printPage.label}) and size $size $unit match within tolerance <1.0 px")

                        matchesPage = true
                        break
                    }
                }

                Logger2.debug("print page $index has matching print size: $matchesPage")

                if (matchesPage)
                    break
            }

            if (!matchesPage)
                printPages += index
        }

        // Pixel-unit selected pages are passed separately, and only when the layout format has a
        // unit.
        val printPagesInPixels = if (layoutFormat?.unit != null)
            activity.project.pages.filterIndexed { index, page -> page.unit == "px" && index in activity.pages }
        else
            emptyList()

        var debouncing = false

        withContext(mainDispatcher) {
            activity.checkPrintPageMatches(
                layoutFormat,
                activity.project,
                printPagesInPixels,
                printPages,
                level,
                pixelDp,
                precision = 1f,
                debouncing
            )
        }
    }
}
