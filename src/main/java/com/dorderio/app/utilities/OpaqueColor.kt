package com.dorderio.app.utilities

import androidx.annotation.ColorInt

/** The colour with full alpha: texts and fields of the brand kit store opaque colours. */
@get:ColorInt
val @receiver:ColorInt Int.opaqueColor: Int
    get() = this or 0xff000000.toInt()
