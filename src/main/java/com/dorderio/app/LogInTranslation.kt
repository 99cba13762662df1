/*
 * Offsets the login block so that its top, past the padding, sits at half the screen height.
 */
package com.dorderio.app

import android.widget.LinearLayout

internal class LogInTranslation(private val activity: LandingActivity) : ((LinearLayout) -> Unit) {
    override fun invoke(llLogIn: LinearLayout) {
        llLogIn.translationY = activity.screenSize.y / 2f - llLogIn.top - llLogIn.paddingTop
    }
}
