package com.dorderio.core.view.search

/** A search suggestion that the screen acts on by its [key], shown as [title]. */
class Suggestion(val key: String, val title: String) {
    override fun toString() = title
}
