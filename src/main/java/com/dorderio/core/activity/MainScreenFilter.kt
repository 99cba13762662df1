/*
 * Predicate that keeps screen fragments which are trackable and which Logger2.isAlive accepts;
 * isAlive is only called for trackable ones.
 */
package com.dorderio.core.activity

import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2

internal object MainScreenFilter : (ScreenFragment) -> Boolean {
    override operator fun invoke(it: ScreenFragment) = it.isTrackable && Logger2.isAlive(it)
}
