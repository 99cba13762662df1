package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.presentations.R

enum class ExportFormat(
    val endpoint: String,
    val isExportedWithAllPages: Boolean = false,
    val pushResult: Boolean = true,
    private val namePrefix: String? = "",
    private val operationTextId: Int = R.string.export_as_s
) {
    PDF("splitpdfs", operationTextId = R.string.split_pdf),
    JPG("pdftoimage"),
    PNG("pdftoimage"),
    DOC("pdftoword", true),
    /**
     * namePrefix is "mini-" here and empty for the rest.
     */
    SMALL_PDF("makepdfsmaller", true, false, namePrefix = "mini-", operationTextId = R.string.compress_pdf);

    // Taken from the constant's name after the last underscore, e.g. SMALL_PDF -> "pdf"
    val extension = nameLowercase.substringAfterLast('_')

    /**
     * The path comes from endpointPath, not endpoint, so JPG and PNG call "pdftojpg" and
     * "pdftopng" even though both list "pdftoimage".
     */
    fun toEndpointUrl(url: String) =
        url + endpointPath

    val endpointPath
        get() = when (this) {
            JPG -> "pdftojpg"
            PNG -> "pdftopng"
            else -> endpoint
        }

    val operationText
        get() = getString(operationTextId, toUpperCaseUS(extension))

    /**
     * The extension match ignores case, so "Report.PDF" becomes "mini-Report.PDF" for SMALL_PDF
     * rather than "mini-Report.PDF.pdf"; zip appends ".zip" after that.
     */
    fun toExportFileName(name: String, zip: Boolean) =
        (if (name.endsWith(".$extension", true)) "$namePrefix$name" else "$namePrefix$name.$extension") + (if (zip) ".zip" else "")

    /** The format's name in analytics events ("export small_pdf"). */
    fun analyticsName() = nameLowercase

    /** The title of the format's export or conversion (e.g. "Compress PDF"): its operation text. */
    fun title() = operationText

    /** The export gives one file of all pages (no page picker needed). */
    fun isSingleFile() = isExportedWithAllPages

    /**
     * The key suffix the share-after-download options of a conversion of [sourceUrl] are stored
     * under ("prefsKeyShareAfterDownload_" + it, as the export service stores them).
     */
    fun shareAfterDownloadValue(sourceUrl: String) = toEndpointUrl(sourceUrl)
}
