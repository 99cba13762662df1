/*
 * Error handler that swallows any Throwable without logging or rethrowing it.
 */
package com.dorderio.app.activity.main

internal object IgnoreError : (Throwable) -> Unit {
    override fun invoke(it: Throwable) { }
}
