package com.dorderio.app.utilities

import android.content.Context

/**
 * The free PDF downloads are used up: [context] shows the upgrade screen (the reason is the one the
 * download screens give for an imported PDF); nothing happens without a context.
 */
fun showFreePdfLimit(context: Context?) = context.startUpgradeActivity("Download imported PDF")
