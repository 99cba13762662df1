package com.dorderio.app.activity

import android.view.View

/**
 * The two choices under the font list of [PdfImportActivity]: 0 imports the PDF with its fonts as
 * they are ([UseAsIsAction]); 1 has the import swap the fonts for available ones, so the PDF's
 * own fonts are not the ones used.
 */
class PdfImportOptionClickListener(private val activity: PdfImportActivity, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (option) {
            0 -> UseAsIsAction(activity)()
            1 -> activity.startPdfImport(wasSwapped = true, realFonts = false, manualFonts = false)
        }
    }
}
