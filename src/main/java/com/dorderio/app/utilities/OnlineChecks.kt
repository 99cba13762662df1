package com.dorderio.app.utilities

import android.content.Context
import androidx.fragment.app.Fragment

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
