package com.dorderio.core.base

import com.dorderio.core.fragment.DialogScreenFragment

/** Builds the fragment of a dialog screen; each call returns a new one. */
interface DialogBuilder {
    fun create(): DialogScreenFragment
}
