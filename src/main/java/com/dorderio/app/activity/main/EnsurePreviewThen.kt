package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Renders and stores the preview of the page shown (renderPreview), then runs [andDo] as
 * onPreviewFinished decides: also after a failed render, not after a cancelled one.
 */
internal fun DesignEditorActivity.ensurePreviewThen(andDo: () -> Unit) {
    lifecycleScope.launch {
        val error = try {
            renderPreview()
            null
        } catch (e: Throwable) {
            e
        }
        onPreviewFinished(error, andDo)
    }
}
