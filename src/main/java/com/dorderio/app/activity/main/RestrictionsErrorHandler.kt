/*
 * Error handler for restriction loading that deliberately discards every error it receives.
 */
package com.dorderio.app.activity.main

object RestrictionsErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // Ignore
    }
}
