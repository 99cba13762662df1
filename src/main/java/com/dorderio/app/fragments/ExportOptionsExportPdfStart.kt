/*
 * Deferred action that starts the captured intent as a service through startServiceSafely on the
 * captured activity.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import com.dorderio.core.util.startServiceSafely

internal class ExportOptionsExportPdfStart(private val activity: Activity, private val intent: Intent) : () -> Unit {
    override fun invoke() {
        activity.startServiceSafely(intent)
    }
}
