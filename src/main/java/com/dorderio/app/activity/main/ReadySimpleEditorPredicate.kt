/*
 * Matches a screen fragment only when its screen is the simple editor and it reports isReady.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.isReady

internal object ReadySimpleEditorPredicate : (ScreenFragment) -> Boolean {
    override fun invoke(fragment: ScreenFragment) =
        fragment.screen == Screen.SIMPLE_EDITOR && fragment.isReady
}
