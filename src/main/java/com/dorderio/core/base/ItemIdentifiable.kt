package com.dorderio.core.base

import com.dorderio.core.util.snakeToTitle

/** An item that shows itself to the user under [toDisplay]. */
interface ItemIdentifiable {
    val toDisplay: String

    companion object Default {
        /** A title made from [item]'s constant name: "PROJECT_OPTIONS" -> "Project Options". */
        @JvmStatic
        fun defaultTitle(item: Enum<*>): String = item.name.snakeToTitle()
    }
}
