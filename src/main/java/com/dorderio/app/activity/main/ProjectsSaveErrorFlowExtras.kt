/*
 * Marks an editor intent as the saving-error flow and records whether sharing should follow.
 */
package com.dorderio.app.activity.main

import android.content.Intent

internal class ProjectsSaveErrorFlowExtras(val andShare: Boolean) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent
            .putExtra("argSavingErrorFlow", true)
            .putExtra("argExportFlow", andShare)
    }
}
