package com.dorderio.app.fragments.template

import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R

suspend fun GeneratedTemplates.showProcessingError() {
    showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
    // After the toast, refreshFailed ends the pending refresh.
    refreshFailed()
}
