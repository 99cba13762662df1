package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.util.awaitConnectivity
import kotlinx.coroutines.launch

/**
 * For callers without a screen (services): runs [callback] later, in the app's scope, when the
 * connectivity check then finds the device online; offline nothing runs.
 */
fun Context.runIfOnlineLater(callback: suspend () -> Unit) {
    val context = applicationContext ?: this
    Dorderio.appScope.launch {
        if (context.awaitConnectivity())
            callback()
    }
}
