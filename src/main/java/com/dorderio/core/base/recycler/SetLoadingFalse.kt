/*
 * Turns off a recycler's loading state as a no-argument callback.
 */
package com.dorderio.core.base.recycler

internal class SetLoadingFalse(private val recycler: Recycler<*>) : () -> Unit {
    override fun invoke() {
        recycler.setLoading(false)
    }
}
