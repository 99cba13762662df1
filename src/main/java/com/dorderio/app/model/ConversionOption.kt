package com.dorderio.app.model

import com.dorderio.core.fragment.RecyclerItem

/**
 * An entry of the convert screen's grid and of a pending PDF job: a conversion to PDF
 * (ConvertToPdfService.Format) or a PDF tool (PdfConvertService.Action).
 */
interface ConversionOption

/** The name the PDF screens give the same type. */
typealias PdfConversion = ConversionOption

/** A PDF tool as the convert grid shows it (icon, title) and its place among the tools ([index]). */
interface IExportFormat : ConversionOption, RecyclerItem {
    val index: Int
}
