package com.dorderio.app.model

/** The paging state of the list cached under this key. */
val String.recyclerState: PaginationData get() = getRecyclerStateForKey()
