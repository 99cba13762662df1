package com.dorderio.app.fragments.template

import com.dorderio.core.util.toast
import com.dorderio.presentations.R

/**
 * Also ends the refresh as failed, so the loading state does not stay on and an empty list shows
 * its empty view.
 */
fun GeneratedTemplates.showProcessingError() {
    toast(R.string.we_could_not_process_your_request_at_this_time)
    refreshFailed()
}
