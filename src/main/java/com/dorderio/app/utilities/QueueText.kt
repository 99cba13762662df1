package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.core.base.resPlural
import com.dorderio.presentations.R

/**
 * The line a queued server job's notification shows: how many files are ahead of it in the
 * server's queue ([queueSize] as the server reports it), or just "Processing" when none are or
 * the size is unknown (below 0).
 */
fun queueProgress(queueSize: Int): String =
    if (queueSize > 0) resPlural(R.plurals.p_d_files_ahead_in_queue, queueSize, queueSize)
    else getString(R.string.processing)
