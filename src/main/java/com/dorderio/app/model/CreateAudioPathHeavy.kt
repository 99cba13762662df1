/*
 * Hands the call to the optional heavy-processing callback, and a null callback does nothing.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

internal suspend fun Context.createAudioPathHeavy(onHeavyProcessing: ((Call)->Unit)?, call: Call) {
    onHeavyProcessing?.invoke(call)
}
