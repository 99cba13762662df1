package com.dorderio.app.utilities

import android.content.Context

/**
 * Checks whether the user needs to go online and passes the result to [callback].
 */
private suspend fun userNeedsToGoOnlineJustOnce(callback: (Boolean) -> Unit, context: Context) {
    // Runs in the caller's coroutine, so the callback fires once per call.
    callback(userNeedsToGoOnline(context))
}
