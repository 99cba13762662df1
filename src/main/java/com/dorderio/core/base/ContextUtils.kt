package com.dorderio.core.base

import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.StringRes
import java.io.File

/**
 * The application-context helpers as one object, for callers that reach them as
 * ContextUtils.name (the same helpers as the top-level ones in this package).
 */
object ContextUtils {
    val cacheDir: File get() = appContext().cacheDir

    fun dpToPx(dp: Number): Int = dp.toFloat().dpToPx().toInt()

    fun getString(@StringRes id: Int): String = id.getString()

    fun formatString(@StringRes id: Int, vararg formatArgs: Any?): String =
        com.dorderio.core.base.formatString(id, *formatArgs)

    fun connectivityManager(context: Context): ConnectivityManager =
        com.dorderio.core.base.connectivityManager(context)
}
