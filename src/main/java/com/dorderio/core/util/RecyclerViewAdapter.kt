package com.dorderio.core.util

import com.dorderio.core.base.recycler.Recycler

/** A host whose items are shown through the core list contract ([Recycler]). */
typealias RecyclerViewAdapter = Recycler<*>
