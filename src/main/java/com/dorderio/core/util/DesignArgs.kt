package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The id of the design a dialog was opened for (its "item" argument), 0 when it has none. */
@Suppress("DEPRECATION")
fun getDesignId(fragment: Fragment): Long = (fragment.arguments?.get("item") as? Number)?.toLong() ?: 0L

/** The type of the design a dialog was opened for (its "index" argument), 0 when it has none. */
@Suppress("DEPRECATION")
fun getDesignType(fragment: Fragment): Int = (fragment.arguments?.get("index") as? Number)?.toInt() ?: 0
