/*
 * Invokes callback once with thisRun, unchanged, and returns its result.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Language

suspend fun Context.fetchLanguageCallback(callback: (Language?) -> Unit, thisRun: Language?) =
    callback(thisRun)
