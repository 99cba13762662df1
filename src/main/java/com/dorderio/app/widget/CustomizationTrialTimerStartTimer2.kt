/*
 * Loop that updates the timer text once a second until the trial expiry passes, and writes the
 * remaining milliseconds back into the shared LongRef.
 */
package com.dorderio.app.widget

import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun CustomizationTrialTimer.runTimer(msUntilExpiry: Ref.LongRef) {
    try {
        if (msUntilExpiry.element <= 0)
            return

        delay(1_000L)

        while (true) {
            // Missing company or expiry counts as 0, which gives one final update and ends the
            // loop.
            msUntilExpiry.element = maxOf(0L, (company?.customizationTrialExpiryMs?.minus(System.currentTimeMillis()) ?: 0L))
            updateTimerText(msUntilExpiry.element)

            if (msUntilExpiry.element > 0)
                delay(1_000L)
            else
                break
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops normally; other errors are logged and
        // swallowed.
        if (e is CancellationException)
            throw e

        logException(6, e)
    }
}
