package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.presentations.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Waits until the web editor of [activity] has loaded (see doWhenEditorReady). */
suspend fun awaitLoading(activity: DesignEditorActivity) = suspendCancellableCoroutine<Unit> { continuation ->
    activity.doWhenEditorReady { continuation.resume(Unit) }
}

/** Shows the loading dialog while [block] runs, then takes it down. */
suspend fun ToolbarActivity.withLoadingIndicator(block: suspend () -> Unit) {
    showProgressDialog(R.string.loading)
    try {
        block()
    } finally {
        dismissProgressDialog()
    }
}
