package com.dorderio.app.fragments.template

import com.dorderio.core.util.toast
import com.dorderio.presentations.R

/**
 * Also ends the refresh so the loading state does not stay on.
 */
fun GeneratedTemplates.showProcessingError() {
    toast(R.string.we_could_not_process_your_request_at_this_time)
    onRefreshFinished()
}
