/*
 * Callback that asks the entry point for a file of the given format when one is set, and otherwise
 * for a PDF import.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ConvertToPdfService

internal class PdfEditingEntryPointRequestFile(
  private val format: ConvertToPdfService.Format?,
  private val entryPoint: PdfEditingEntryPoint
) : () -> Unit {
  override fun invoke() {
    if (format != null) {
      entryPoint.requestFileForFormat(format)
    } else {
      entryPoint.requestPdfImport()
    }
  }
}
