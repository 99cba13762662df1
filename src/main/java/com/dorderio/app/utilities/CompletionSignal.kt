package com.dorderio.app.utilities

/**
 * Travels with a PDF status event whose notification is still shown: the screen that handles the
 * status marks it [done] (see CancelNotificationAction), and the sender then knows the
 * notification was dealt with (see pdfStatusEventAction).
 */
class CompletionSignal {
    @Volatile
    var done: Boolean = false

    val completed: Boolean get() = done
}
