/*
 * Moves a view so its padded content top sits at half the screen height.
 */
package com.dorderio.app

import android.widget.LinearLayout

class LogoTranslationAction(private val screenHeight: Float) : (LinearLayout) -> Unit {
    override fun invoke(view: LinearLayout) {
        view.translationY = screenHeight / 2 - view.top - view.paddingTop
    }
}
