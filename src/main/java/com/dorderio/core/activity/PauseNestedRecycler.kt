/*
 * Stateless function object that calls onPause on each nested recycler passed to it.
 */
package com.dorderio.core.activity

import com.dorderio.core.base.recycler.NestedRecycler

internal object PauseNestedRecycler : (NestedRecycler<*>) -> Unit {
    override operator fun invoke(it: NestedRecycler<*>) = it.onPause()
}
