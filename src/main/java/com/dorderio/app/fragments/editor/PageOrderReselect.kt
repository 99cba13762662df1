package com.dorderio.app.fragments.editor

/**
 * Selects the page at [position] again as the user's own choice (a swipe, or the current page
 * having moved), so the views and the editor follow it.
 */
fun PageOrder.reselectPage(position: Int) = selectPage(position, true)
