package com.dorderio.app.model

import com.dorderio.core.base.recycler.Recycler

/** The paging state of the list cached under this key. */
val String.recyclerState: PaginationData get() = getRecyclerStateForKey()

/** The paging state of this list. */
val Recycler<*>.recyclerState: PaginationData get() = state

/** The paging state of this list. */
fun Recycler<*>.getRecyclerState(): PaginationData = state

/** The paging state of the list cached under [key]. */
fun getRecyclerStateForKey(key: String): PaginationData = key.getRecyclerStateForKey()

/** The paging state of [recycler]. */
fun getRecyclerState(recycler: Recycler<*>): PaginationData = recycler.state
