/*
 * Starts the given share intent as a new activity from this one.
 */
package com.dorderio.app.activity.main

import android.content.Intent

fun DesignEditorActivity.shareIntent(shareIntent: Intent) {
    startActivity(shareIntent)
}
