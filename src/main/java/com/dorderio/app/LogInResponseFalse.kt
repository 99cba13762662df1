/*
 * Constant callback that always returns false when invoked.
 */
package com.dorderio.app

internal object LogInResponseFalse : (() -> Boolean) {
    override fun invoke() = false
}
