package com.dorderio.core.util

import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.isUserLoggedIn

/** The user is signed in with an account (not signed out, not a guest), as the screen reads it. */
val Fragment.isReallyLoggedIn: Boolean
    get() = isUserLoggedIn()
