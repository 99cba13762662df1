/*
 * Wraps a recycler's reloadPage call as a no-argument callback.
 */
package com.dorderio.core.base.recycler

internal class ReloadCache(private val recycler: Recycler<Any>) : () -> Unit {
    override fun invoke() {
        recycler.reloadPage()
    }
}
