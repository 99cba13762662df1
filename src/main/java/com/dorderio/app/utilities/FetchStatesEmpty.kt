/*
 * Invokes callback once with null in place of a states map.
 */
package com.dorderio.app.utilities

import android.content.Context

suspend fun Context.fetchStatesEmpty(callback: (Map<String, String>?) -> Unit) =
    callback(null)
