/*
 * Throttles and reports server status errors. A call that arrives within throttleMillis of the
 * last handled error returns at once. Otherwise the call records its time, logs an exception with
 * the status and its timestamp, and then posts the ServerStatus to the default EventBus on the
 * main dispatcher.
 */
package com.dorderio.app.ui

import com.dorderio.app.model.ServerStatus
import com.dorderio.core.util.Logger2
import de.greenrobot.event.EventBus
import kotlinx.coroutines.withContext
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers

class GlobalErrorHandlerImpl(
    private val dispatchers: AppDispatchers,
    private val throttleMillis: Long
): GlobalErrorHandler {

    /**
     * Starts at 0, so the first error passes the throttle check. Only handled errors move this
     * value, so ignored ones never extend the window: with a 5000 ms throttle, errors at 10000,
     * 13000 and 15000 give handled, ignored, handled.
     */
    private var lastErrorTimestamp: Long = 0

    override suspend fun handleServerStatusError(error: ServerStatus) {
        val currentTimestamp = System.currentTimeMillis()

        // Errors arriving within throttleMillis of the last handled one are ignored
        if (currentTimestamp - lastErrorTimestamp < throttleMillis) return

        lastErrorTimestamp = currentTimestamp

        Logger2.logException(
            Exception(
                "Unexpected Brightfold platform status ${error.status}, status timestamp ${error.timestamp}"
            )
        )

        withContext(dispatchers.main) {
            EventBus.getDefault().post(error)
        }
    }
}
