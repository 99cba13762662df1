/*
 * Runs a stored action on a stored result string when invoked. Any failure is reported together
 * with the evaluated script and the result, and is then passed to onError.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView

import com.dorderio.core.util.toJson as toJSON
import com.dorderio.core.util.logException
import com.dorderio.core.util.reportException

import java.util.concurrent.CancellationException

class EvaluateAndDoCallback(
    private val view: WebView?,
    private val action: (String) -> Unit,
    private val result: String,
    private val jsString: String,
    private val onError: (Throwable) -> Unit
) : () -> Unit {
    override fun invoke() {
        try {
            action(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is never reported as an evaluation error.
            throw e
        } catch (e: Throwable) {
            reportException(Exception("Error evaluating $jsString result ${result.toJSON()}", e))

            try {
                onError(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure inside onError is only logged and not rethrown.
                logException(6, e)
            }
        }
    }
}
