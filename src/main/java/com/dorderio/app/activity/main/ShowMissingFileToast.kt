/*
 * Shows a toast saying the selected file seems to be missing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

fun DesignEditorActivity.showMissingFileToast() {
    showToastRes(R.string.the_selected_file_seems_to_be_missing)
}
