package com.dorderio.app.utilities

import android.content.Context
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity

/*
 * Running an action only when the device is online (otherwise the user is asked to check the
 * connection), under the names callers use; the work is done by onlyIfOnline (Usage.kt).
 */

fun Context?.runIfOnline(callback: suspend () -> Unit) = onlyIfOnline(callback)

@JvmName("runIfOnlineIn")
fun runIfOnline(context: Context?, callback: suspend () -> Unit) = context.onlyIfOnline(callback)

fun Fragment.runIfOnlineForFragment(callback: suspend () -> Unit) = onlyIfOnline(callback)

@JvmName("runIfOnlineForFragmentIn")
fun runIfOnlineForFragment(fragment: Fragment, callback: suspend () -> Unit) = fragment.onlyIfOnline(callback)

/** Whether the device has a working connection now. */
val isOnline: Boolean get() = com.dorderio.core.util.isOnline(com.dorderio.core.base.appContextOrNull)

fun Fragment.isOnline(): Boolean = com.dorderio.core.util.isOnline(context)

/**
 * Checks the connection (telling the user to check it when there is none) and reports whether the
 * device is offline, i.e. the user was told to go online.
 */
fun ToolbarActivity?.ensureOnline(callback: (offline: Boolean) -> Unit) = userNeedsToGoOnline(callback)

@JvmName("ensureOnlineIn")
fun ensureOnline(activity: ToolbarActivity?, callback: (offline: Boolean) -> Unit) = activity.ensureOnline(callback)
