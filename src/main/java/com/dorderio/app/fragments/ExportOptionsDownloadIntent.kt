/*
 * Intent customizer that adds download options as extras before the intent is used, writing only
 * the extras whose options are set.
 */
package com.dorderio.app.fragments

import android.content.Intent
import com.dorderio.app.network.DownloadProjectService.Companion.putShareExtras
import com.dorderio.app.network.DownloadProjectService.Companion.putShrinkSplit

internal class ExportOptionsDownloadIntent(
    private val split: Boolean,
    private val shrink: Boolean,
    private val zip: Boolean,
    private val shareToPackage: String?,
    private val customIntentAction: String?
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // Both flags are passed even when only one is set, so split=true and shrink=false still
        // writes both values.
        if (split || shrink)
            intent.putShrinkSplit(shrink, split)
        if (zip)
            intent.putExtra("zip", true)
        if (shareToPackage != null)
            intent.putShareExtras(shareToPackage, customIntentAction, false)
    }
}
