/*
 * Reports a failed download through showDownloadFailed using the given context.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.showDownloadFailed

fun executeShow(context: Context) {
    showDownloadFailed(context)
}
