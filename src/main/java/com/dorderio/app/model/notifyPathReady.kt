/*
 * Passes the given call to the optional heavy processing callback.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

suspend fun Context.notifyPathReady(call: Call, onHeavyProcessing: ((Call) -> Unit)?) {
    onHeavyProcessing?.invoke(call)
}
