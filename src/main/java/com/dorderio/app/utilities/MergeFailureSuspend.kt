/*
 * Reports merge failure by invoking the callback with a null file.
 */
package com.dorderio.app.utilities

import java.io.File

internal suspend fun mergeFailureSuspend(callback: suspend (File?) -> Unit) {
    callback(null)
}
