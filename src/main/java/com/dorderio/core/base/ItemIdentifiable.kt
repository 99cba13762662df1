package com.dorderio.core.base

/** An item that shows itself to the user under [toDisplay]. */
interface ItemIdentifiable {
    val toDisplay: String
}
