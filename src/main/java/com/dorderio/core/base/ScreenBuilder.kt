package com.dorderio.core.base

import com.dorderio.core.fragment.ScreenFragment

/** Builds the fragment of a screen; each call returns a new one. */
interface ScreenBuilder {
    fun create(): ScreenFragment
}
