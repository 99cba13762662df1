package com.dorderio.app.model

import com.dorderio.core.base.recycler.Recycler

/** The paging state of the list cached under this key. */
val String.recyclerState: PaginationData get() = getRecyclerStateForKey()

/** The paging state of this list. */
@get:JvmName("recyclerStateValue")
val Recycler<*>.recyclerState: PaginationData get() = state

/** The paging state of this list. */
fun Recycler<*>.getRecyclerState(): PaginationData = state

/** The paging state of the list cached under [key]. */
fun getRecyclerStateForKey(key: String): PaginationData = key.getRecyclerStateForKey()

/** The paging state of [recycler]. */
@JvmName("getRecyclerStateOf")
fun getRecyclerState(recycler: Recycler<*>): PaginationData = recycler.state

// The other names lists read their paging state by.

/** The paging state of this list. */
fun Recycler<*>.paginationData(): PaginationData = state

/** The paging state of [recycler]. */
@JvmName("paginationDataOf")
fun paginationData(recycler: Recycler<*>): PaginationData = recycler.state

/** The paging state of this list. */
fun Recycler<*>.pagingInfo(): PaginationData = state

/** The paging state of this list. */
val Recycler<*>.recyclerViewState: PaginationData get() = state
