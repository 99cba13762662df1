/*
 * Calls onScreenSelected on every fragment, after handleMlsResultEvent has updated their
 * arguments.
 */
package com.dorderio.app.activity

import androidx.core.util.forEach

internal fun TemplateAutomationActivity.onEventMainThreadScreens() {
    fragments.forEach { _, screenFragment ->
        screenFragment.onScreenSelected()
    }
}
