package com.dorderio.app.activity.main

/**
 * Clears the main progress indicator once auto-fix handling is done.
 */
private fun OrderPrintActivity.hideMainProgressAfterAutoFix() {
    setMainProgressVisibility(false)
}
