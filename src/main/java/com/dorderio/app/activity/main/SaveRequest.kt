/*
 * Suspend action for a user-requested save; it logs, then saves through the activity with false.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2

internal class SaveRequest(private val activity: DesignEditorActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        Logger2.d("Editor: Save")
        activity.save("manually requested by user", false)
    }
}
