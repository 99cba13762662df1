/*
 * Navigates to the activity's current folder, passing false as the third argument.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.TemplateAutomation

suspend fun TemplateAutomationActivity.goToFolder() {
    TemplateAutomation.navigateToFolder(this@goToFolder, folderId, false)
}
