package com.dorderio.app.utilities

/**
 * Suspends while internal server reachability is checked, then passes the result to the optional
 * callback.
 */
suspend fun notifyPingInternal(callback: ((Boolean) -> Unit)? = null) {
    val success = isInternalServerReachable()
    callback?.invoke(success)
}
