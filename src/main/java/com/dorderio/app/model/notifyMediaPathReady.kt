/*
 * Calls the optional heavy processing callback with a null call.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

suspend fun Context.notifyMediaPathReady(onHeavyProcessing: ((Call?) -> Unit)?) {
    onHeavyProcessing?.invoke(null)
}
