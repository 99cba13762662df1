/*
 * Returns true only when the package manager resolves this intent to an activity that can handle
 * it.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent

fun Intent.canResolveEmailIntent(context: Context): Boolean =
    resolveActivity(context.packageManager) != null
