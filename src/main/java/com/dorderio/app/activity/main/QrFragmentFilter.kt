/*
 * Matches a screen fragment only when it is the QR code screen and isShowing reports it shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.isShowing

internal object QrFragmentFilter : (ScreenFragment) -> Boolean {
    override fun invoke(f: ScreenFragment) = f.screen == Screen.QR_CODE && isShowing(f)
}
