/*
 * Hides the main progress indicator by setting its visibility to GONE.
 */
package com.dorderio.app.activity.main

import android.view.View

private fun OrderPrintActivity.hideMainProgressAfterAutoFix() {
    setMainProgressVisibility(View.GONE)
}
