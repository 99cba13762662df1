/*
 * Callback that posts a cmdCloseMainActivity event with zero delay, only while the editor activity
 * is neither destroyed nor finishing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class PostCloseMainActivity(private val editor: DesignEditorActivity) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            if (!isDestroyed && !isFinishing)
                Event("cmdCloseMainActivity").postDelayed(0L)
                                                                                                        }
    }
}
