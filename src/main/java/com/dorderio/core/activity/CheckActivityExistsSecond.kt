/*
 * Passes the callback, then the intent, to the activity's executeIfActivityExists and returns its
 * result.
 */
package com.dorderio.core.activity

import android.content.Intent

internal fun checkActivityExistsSecond(it: ToolbarActivity, intent: Intent, onActivityExists: (Intent) -> Unit) =
    it.executeIfActivityExists(onActivityExists, intent)
