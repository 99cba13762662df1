/*
 * Posts a status event immediately and returns true when there is no completion signal or the
 * signal has already completed.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event

fun pdfStatusEventAction(status: ConversionStatus, pending: CompletionSignal?): Boolean {
    Event(status.command, payload = status, secondaryPayload = pending).postDelayed(0L)
    return pending == null || pending.completed
}
