/*
 * Calls nextPage only when page 0 is selected; other pages stay put.
 */
package com.dorderio.app.activity

internal fun TemplateAutomationActivity.onEventMainThreadResume() {
    if (selectedPage == 0)
        nextPage()
}
