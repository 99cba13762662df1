/*
 * Grouping over a sequence of Longs that keys each element by its own value.
 */
package com.dorderio.app.fragments.template

import kotlin.collections.Grouping
import kotlin.sequences.Sequence

@Suppress("FunctionMaxLength") class LongIterableAdapter(val ks: Sequence<Long>) : Grouping<Long, Long> {
    override fun keyOf(element: Long) = element.toLong()

    override fun sourceIterator() = ks.iterator()
}
