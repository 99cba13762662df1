/*
 * Reports a file rejected by the PDF merge as a toast message; the path it is given is not used.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.textRes
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

internal class PdfToolsMergeInvalidFormat(private val activity: ToolbarActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        // Reuses the TTF prompt text and swaps the literal uppercase "TTF" for "PDF", so the
        // message only changes if the localized string contains that exact token.
        activity.showToastMessage(R.string.please_select_a_ttf_file.textRes.replace("TTF", "PDF"))
    }
}
