/*
 * Hands the context and an OkHttp Call to the supplied callback.
 */
package com.dorderio.core.util

import android.content.Context
import okhttp3.Call

private fun notifyHeavyProcessing(
    onHeavyProcessing: (Context, Call) -> Unit,
    context: Context,
    call: Call,
) {
    onHeavyProcessing.invoke(context, call)
}
