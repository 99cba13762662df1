package com.dorderio.app.network.ws

/**
 * The returned handler ignores its Throwable and only clears unsubscribeJob.
 */
private fun unsubscribe(): (Throwable?) -> Unit = {
    PendingDesignWsPinger.unsubscribeJob = null
}
