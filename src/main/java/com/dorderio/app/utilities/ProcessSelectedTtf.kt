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

/**
 * The user confirms having the rights to the font (in cautious mode; otherwise at once), then the
 * file is uploaded with the picker's [extras] (AskForRightsAndUploadAction; the upload service
 * posts cmdFileUploaded, on which the brand kit adds the font).
 */
private fun ToolbarActivity.askForRightsAndUpload(selectedFile: File, extras: Bundle) =
    askForFontRights(
        getString(R.string.accept_license),
        getString(R.string.please_confirm_all_rights_to_all_fonts_and_images),
        false,
        AskForRightsAndUploadAction(selectedFile, this, extras)
    )

/** The user said the file is no font: nothing is uploaded and a TTF file is asked for (GUESS). */
private fun cancelFontUpload(activity: ToolbarActivity) {
    activity.showToastRes(R.string.please_select_a_ttf_file)
}
