/*
 * Tells the user by toast that there are no placeholders yet, then closes the activity.
 */
package com.dorderio.app.activity

import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

internal fun TemplateAutomationActivity.showNoPlaceholders() {
    showToastRes(R.string.no_placeholders_yet)
    finish()
}
