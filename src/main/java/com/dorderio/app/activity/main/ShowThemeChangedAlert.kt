/*
 * Callback that shows a non-cancelable alert about the changed app theme, passing
 * ThemeChangedAlert(editor) as its third argument.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showNonCancelable
import com.dorderio.presentations.R

internal class ShowThemeChangedAlert(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            alertCompat(
                R.string.weve_noticed_youve_changed_the_app_theme_etc,
                R.string.attention,
                ThemeChangedAlert(editor)
            ).showNonCancelable()
        }
    }
}
