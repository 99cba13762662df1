package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The URL the screen was opened with (its "argUrlString" argument), null when it got none. */
fun Fragment.initialLabelUrl(): String? = arguments?.getString("argUrlString")
