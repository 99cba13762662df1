/*
 * Uses each string as its own key, so equal strings fall into one group.
 */
package com.dorderio.app.activity.main

class StringGrouping(
    private val items: Iterable<String>
) : Grouping<String, String> {

    override fun keyOf(element: String): String = element

    override fun sourceIterator(): Iterator<String> = items.iterator()
}
