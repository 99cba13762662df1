package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.redirectTo
import com.dorderio.app.utilities.showDowngrade

private suspend fun SettingsActivity.downgradePdfEditor() {
    when {
        // If there's an active PDF Editor subscription, show its downgrade options
        App.PDF_EDITOR.hasActiveSubscription(this) -> {
            showDowngrade(App.PDF_EDITOR, "downgrade")
        }
        // Otherwise if the PDF Editor package is installed, open its downgrade link
        App.isInstalled(this, "com.dorderio.pdfeditor") -> {
            redirectTo("com.dorderio.pdfeditor", App.PDF_EDITOR.scheme, "downgrade", true, "downgrade", null)
        }
        // Otherwise if the PDF package is installed, open its downgrade link
        App.isInstalled(this, "com.dorderio.pdf") -> {
            redirectTo("com.dorderio.pdf", App.PDF_EDITOR.scheme, "downgrade", true, "downgrade", null)
        }
        else -> {
            showDowngrade(App.PDF_EDITOR, "downgrade")
        }
    }
}
