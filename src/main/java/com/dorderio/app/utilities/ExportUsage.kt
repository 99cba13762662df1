package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Point
import com.dorderio.app.Dorderio
import com.dorderio.core.util.sizeSuffix

/** The folder (under the app's documents folder) that PDFs fetched for processing are kept in. */
const val pdfFolderName = "pdfs"

/** The file-name suffix of a page rendered at [size]: a square of the size's pixel measure. */
fun sizeSuffix(size: RenderSize): String = size.measurePixelSize().let { sizeSuffix(Point(it, it)) }

/** Conversions that turn a PDF into another kind of file (images, documents) cost credits. */
fun ExportFormat.costsCredits(): Boolean = extension != "pdf"

/** Counts one more export that costs credits, for the free usage limit. */
fun trackExportUsage() {
    userPrefs.edit().putInt("prefsKeyExportUsageCount", userPrefs.getInt("prefsKeyExportUsageCount", 0) + 1).apply()
}

/** Free uses a user without PDF access has (launch data "pdf"; 0 = no limit). */
private fun freeUsageLimit(): Int = Dorderio.launchData?.optJSONObject("pdf")?.optInt("free_usage_limit", 0) ?: 0

/**
 * True when a user without PDF access has used up the free uses, in which case the upgrade
 * screen is shown and the upload does not start.
 */
fun isBlockedByUploadLimit(context: Context?): Boolean {
    val limit = freeUsageLimit()
    val blocked = !canAccessPdf && limit > 0 && userPrefs.getInt("prefsKeyExportUsageCount", 0) >= limit

    if (blocked)
        context.showUpgrade("Upload limit")

    return blocked
}
