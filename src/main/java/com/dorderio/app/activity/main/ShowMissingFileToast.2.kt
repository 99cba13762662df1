package com.dorderio.app.activity.main

import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

/**
 * Suspends while showing the missing-file message.
 */
suspend fun DesignEditorActivity.showMissingFileToast() {
    showToastRes(R.string.the_selected_file_seems_to_be_missing)
}
