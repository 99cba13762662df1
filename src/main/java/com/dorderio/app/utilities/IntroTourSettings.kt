package com.dorderio.app.utilities

import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.prefs

/*
 * The settings that decide whether the intro tour (first start) shows its pages, kept in the
 * app's preferences.
 */

/** The intro has been seen or dismissed: the app's "first_run" flag is cleared (see IntroState). */
fun introTourHidden(): Boolean = !prefs(null).getBoolean("first_run", true)

/** The intro is to be shown again even though it was seen. */
fun introTourForced(): Boolean = prefs(null).getBoolean("prefsKeyIntroTourForced")

/** The user chose to skip the intro's pages. */
fun introTourSkipped(): Boolean = prefs(null).getBoolean("prefsKeyIntroTourSkipped")

/** The intro's first page promotes creating for free (in place of its usual description). */
fun showsFreeCreationPromo(): Boolean = prefs(null).getBoolean("prefsKeyShowFreeCreationPromo")
