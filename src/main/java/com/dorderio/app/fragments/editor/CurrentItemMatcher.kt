/*
 * Predicate that is true only for a VideoPart equal, by ==, to the one stored.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart

class CurrentItemMatcher(private val currentItem: VideoPart) : (VideoPart) -> Boolean {
    override fun invoke(videoPart: VideoPart) = videoPart == currentItem
}
