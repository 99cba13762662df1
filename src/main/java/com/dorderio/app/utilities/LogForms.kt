package com.dorderio.app.utilities

import android.util.Log
import com.dorderio.core.util.logThrowable

/** Logs a throwable that was caught and handled (a warning, not an error). */
fun Throwable.logCaught() = logThrowable(Log.WARN, this)
