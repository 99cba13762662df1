/*
 * Hands the merged PDF, which may be null, to the callback.
 */
package com.dorderio.app.utilities

import java.io.File

internal suspend fun mergeCallbackSuspend(callback : suspend (File?) -> Unit, mergedPdf : File?) {
    callback(mergedPdf)
}
