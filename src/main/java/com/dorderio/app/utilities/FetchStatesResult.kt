/*
 * Invokes callback once with the given thisRun map, passed through unchanged.
 */
package com.dorderio.app.utilities

import android.content.Context

suspend fun Context.fetchStatesResult(callback: (Map<String, String>?) -> Unit, thisRun: Map<String, String>?) =
    callback(thisRun)
