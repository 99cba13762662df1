/*
 * Predicate keeping only strings that do not contain the given provider text.
 */
package com.dorderio.app.network

private class WithSearchProvidersFilter(private val provider: String) : (String) -> Boolean {
    override fun invoke(item: String) = !item.contains(provider)
}
