/*
 * Returns a completion callback that clears the pinger's stored unsubscribe job.
 */
package com.dorderio.app.network.ws

internal fun onUnsubscribeComplete(): (Throwable?) -> Unit = {
    PendingDesignWsPinger.unsubscribeJob = null
}
