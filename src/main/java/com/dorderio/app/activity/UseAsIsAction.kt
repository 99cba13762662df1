/*
 * Starts the PDF import unswapped, with real fonts only when none are missing or unsafe.
 */
package com.dorderio.app.activity

class UseAsIsAction(private val activity: PdfImportActivity) : () -> Unit {
    override fun invoke() {
        val realFonts = activity.missingFonts.isEmpty() && activity.unsafeFonts.isEmpty()

        activity.startPdfImport(false, realFonts, false)
    }
}
