package com.dorderio.core.util

/**
 * One-argument logging for the files of this package that log without a tag (files that import
 * android.util.Log get Android's class instead).
 */
internal object Log {
    fun i(message: String) = logAt(android.util.Log.INFO, message, null)
}
