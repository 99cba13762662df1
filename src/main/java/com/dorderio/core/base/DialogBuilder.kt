package com.dorderio.core.base

import com.dorderio.core.fragment.DialogScreenFragment

/** Builds the fragment of a dialog screen; each call returns a new one. */
interface DialogBuilder {
    /** The dialog's name: the constant's name of an enum of dialogs. */
    fun getName(): String

    /** The dialog's title, shown to the user. */
    val title: String

    fun create(): DialogScreenFragment
}
