package com.dorderio.app.model

/** A template as the template pickers check it before use: its id, title and the credits it takes. */
interface Identifiable {
    val id: Long

    val title: String?

    /** Credits it takes to use the item in [format]. */
    fun requiredCredit(format: LayoutFormat?): Int
}
