/*
 * Newest ScreenFragment in globalScreenIds, or null when there is none.
 */
package com.dorderio.core.util

import com.dorderio.core.fragment.ScreenFragment

val lastScreen: ScreenFragment?
    get() = globalScreenIds.toList().reversed().asSequence().filterIsInstance<ScreenFragment>().firstOrNull()
