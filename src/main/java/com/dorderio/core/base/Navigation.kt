package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentManager
import com.dorderio.core.base.recycler.Recycler

// FRAGMENT ANIMATIONS ================

/** Whether screen fragments animate their transitions; off while a stack of screens is popped at once. */
var fragmentAnimationsEnabled = true

/** Set while a navigation pops fragments in a way that should not animate. */
var popInProgress = false

/** `true` while fragment transitions must not animate. */
val noAnimations: Boolean get() = !fragmentAnimationsEnabled || popInProgress

// BACK STACK =========================

/** Pops the back stack down to and including the entry named [name]; null pops every entry. */
fun popAll(fragmentManager: FragmentManager, name: String?) {
    fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

fun FragmentManager.clearBackStack(name: String?) = popAll(this, name)

/** Pops the back stack entry named [name] and those above it. */
fun FragmentManager.popBackStackEntry(name: String) = popAll(this, name)

// ACTIVITIES =========================

/** The activity of this context, unwrapping context wrappers. */
@JvmName("getActivityExt")
fun Context?.getActivity(): Activity? = this?.activity

fun getActivity(context: Context?): Activity? = context.getActivity()

/** Brings the app's resources up to date with [context]'s configuration. */
fun refreshConfiguration(context: Context) = updateResources(context)

/** Set on every activity as it is created: the app's locale (see Config.localeProvider). */
fun applyActivityDefaults(activity: Activity) {
    Config.localeProvider?.applyLocale(activity)
}

/** Called before the current screen is left: nothing may keep input focus (and the keyboard) open. */
fun Activity.beforeNavigation() {
    hideKeyboard()
    currentFocus?.clearFocus()
}

/** While the list refreshes, its empty view gives way to the refresh spinner. */
fun Recycler<*>.onRefreshing() {
    emptyView?.visibility = View.GONE
}
