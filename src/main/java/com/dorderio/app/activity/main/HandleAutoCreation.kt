/*
 * Reads the project, folder and company ids from the launch intent and passes them, with this
 * activity, to TemplateAutomation's auto-creation handling.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import com.dorderio.app.utilities.TemplateAutomation

suspend fun DesignEditorActivity.handleAutoCreation(receivedIntent: Intent) {
    TemplateAutomation.run {
        // Missing folder or company extras default to 0.
        handleAutoCreationStatus(this@handleAutoCreation, receivedIntent.getStringExtra("argProjectId"),
            receivedIntent.getLongExtra("argFolderId", 0),
            receivedIntent.getLongExtra("argCompanyId", 0))
    }
}
