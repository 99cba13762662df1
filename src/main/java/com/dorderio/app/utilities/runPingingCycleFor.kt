/*
 * Polls a URL until staticExists reports it, the iteration limit is passed, or the keepPinging
 * callback returns false. The function calls itself with iteration + 1 after each wait. It returns
 * true when found, false when the time runs out, and null when cancelled.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun runPingingCycleFor(
        iteration: Int,
        timeoutSeconds: Int,
        waitPerIteration: Float,
        startTime: Long,
        url: String,
        keepPinging: (suspend (Any?, String) -> Boolean)?,
        receiver: Any?
): Boolean? {
    // For example, timeoutSeconds 10 and waitPerIteration 2 give 5.0. The max keeps the limit at
    // one or more when the wait exceeds the timeout.
    val allowedIterations = max(1f, timeoutSeconds / waitPerIteration)
    val checkNum = iteration
    val durationSoFar = System.currentTimeMillis() - startTime
    Logger2.logVerbose("Ping static check cycle: $checkNum, allowedIters: $allowedIterations, url: $url seconds passed: ${durationSoFar.toInt() / 1000}")

    // A null callback never cancels; only an explicit false does.
    if (keepPinging?.invoke(receiver, url) == false) {
        Logger2.logVerbose("Ping cycle cancelled")
        return null
    }

    // Iterations run up to allowedIterations inclusive, so an iteration strictly beyond it returns
    // false.
    if (iteration > allowedIterations)
        return false

    if (url.staticExists())
        return true

    // The per-iteration wait is given in seconds and converted to milliseconds here.
    delay((waitPerIteration * 1000).toLong())
    return withContext(ioDispatcher) { runPingingCycleFor(iteration + 1, timeoutSeconds, waitPerIteration, startTime, url, keepPinging, receiver) }
}
