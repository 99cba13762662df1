package com.dorderio.app.utilities

import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.io.File

internal fun processSelectedTtf(activity: ToolbarActivity, typeface: Typeface?, extension: String, selectedFile: File, extras: Bundle) {
    // Work only continues if a progress dialog was still showing, so a selection that was already
    // dismissed is dropped.
    val inProgress = activity.dismissProgressDialog()

    if (inProgress) {
        // A null or default typeface means the file could not be loaded as a font.
        if (typeface == null || typeface == Typeface.DEFAULT) {
            activity.showToastRes(R.string.please_select_a_ttf_file)
        } else {
            // Other extensions still loaded as a typeface, so the user is asked to confirm before
            // uploading.
            if (extension == "ttf")
                activity.askForRightsAndUpload(selectedFile, extras)
            else
                alertCompat(activity, R.string.is_this_really_a_font_q, R.string.attention) {
                    positiveButton(R.string.yes) {
                        activity.askForRightsAndUpload(selectedFile, extras)
                    }
                    negativeButton(R.string.no) {
                        cancelFontUpload(activity)
                    }
                }.showAlert()
        }
    }
}
