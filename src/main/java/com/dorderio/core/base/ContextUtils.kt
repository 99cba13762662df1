package com.dorderio.core.base

import android.app.Activity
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

    /**
     * The id of the resource [name] of [type] in [context]'s package, in the app's for a null one
     * (see resourceId); [defaults] is the default-argument mask of the Java form and changes nothing.
     */
    @JvmStatic
    fun resourceId(name: String, type: String, context: Context?, @Suppress("UNUSED_PARAMETER") defaults: Int): Int =
        context?.resources?.getIdentifier(name, type, context.packageName) ?: com.dorderio.core.base.resourceId(name, type)

    /** The activity behind [context] (see Context.activity), null if there is none. */
    @JvmStatic
    fun toActivity(context: Context): Activity? = context.activity
}
