/*
 * A no-argument predicate that returns false on every call.
 */
package com.dorderio.app.utilities

internal object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
