package com.dorderio.core.util

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity

// ---- arguments ----

/** The fragment's arguments, created and set on first use. */
val Fragment.args: Bundle
    get() = arguments ?: Bundle().also { arguments = it }

/** Adds the pairs to the fragment's arguments. */
fun Fragment.args(vararg pairs: Pair<String, Any?>): Fragment {
    args.putAll(bundleOf(*pairs))
    return this
}

fun Fragment.ensureArguments(): Bundle = args

fun Fragment.getOrCreateArguments(): Bundle = args

fun Fragment.argumentsOrNew(): Bundle = args

fun Fragment.argumentsBundle(): Bundle = args

val Fragment.argumentsBundle: Bundle get() = args

fun argumentsBundle(fragment: Fragment): Bundle = fragment.args

val Fragment.argsBundle: Bundle get() = args

fun argsOf(fragment: Fragment): Bundle = fragment.args

fun argumentsOf(fragment: Fragment): Bundle = fragment.args

fun Fragment.requireArgs(): Bundle = requireArguments()

fun requireArgs(fragment: Fragment): Bundle = fragment.requireArguments()

/** The arguments, or an empty bundle when the fragment has none (nothing is set on it). */
val Fragment.argumentsOrEmpty: Bundle get() = arguments ?: Bundle()

fun Fragment.argumentsOrEmpty(): Bundle = arguments ?: Bundle()

/** The text argument: a URL for web screens, an id or a query for others. */
fun Fragment.stringArgument(): String? = arguments?.getString("text")

fun fragmentUrl(fragment: Fragment): String? = fragment.arguments?.getString("text")

fun setTextArgument(fragment: Fragment, text: String?) {
    fragment.args.putString("text", text)
}

/** Id of the screen that asked for this one, so that results go back to it. */
fun Fragment.setRequesterId(id: Long) {
    args.putLong("argRequesterId", id)
}

fun Fragment.setRequesterId(id: Int) = setRequesterId(id.toLong())

fun setRequesterId(fragment: Fragment, id: Long) = fragment.setRequesterId(id)

val Fragment.screenId: Long
    get() = arguments?.getLong("argRequesterId", 0L)?.takeIf { it != 0L } ?: hashCode().toLong()

fun screenId(fragment: Fragment): Long = fragment.screenId

// ---- state ----

private val Activity?.isGone: Boolean
    get() = this == null || isFinishing || isDestroyed

/** Added to a living activity and not on its way out. */
val Fragment.isAlive: Boolean
    get() = isAdded && !isDetached && !isRemoving && !activity.isGone

fun Fragment.isAlive(): Boolean = isAlive

fun isAlive(fragment: Fragment?): Boolean = fragment?.isAlive == true

/** Alive, with its view created. */
val Fragment.isActive: Boolean
    get() = isAlive && view != null

/** The function form, for screens (a Fragment::isActive reference then stays the property). */
fun com.dorderio.core.fragment.ScreenFragment.isActive(): Boolean = (this as Fragment).isActive

fun isActive(fragment: Fragment?): Boolean = fragment?.isActive == true

val Fragment.isFragmentActive: Boolean get() = isActive

fun Fragment.isFragmentActive(): Boolean = isActive

fun isFragmentActive(fragment: Fragment?): Boolean = fragment?.isActive == true

/** Attached to an activity. */
fun Fragment.isAttached(): Boolean = isAdded && !activity.isGone

fun isAttached(fragment: Fragment?): Boolean = fragment?.isAttached() == true

/** Alive, with its view created and laid out for the user. */
val Fragment.isReady: Boolean
    get() = isActive && !isHidden

fun Fragment.isReady(): Boolean = isReady

fun isReady(fragment: Fragment?): Boolean = fragment?.isReady == true

val Fragment.isUsable: Boolean get() = isAlive

fun Fragment.isUsable(): Boolean = isAlive

fun isUsable(fragment: Fragment?): Boolean = fragment?.isAlive == true

/** Shown: ready and visible. */
fun Fragment.isShowing(): Boolean = isReady && isVisible

fun isShowing(fragment: Fragment?): Boolean = fragment?.isShowing() == true

// ---- host activity ----

fun Fragment.toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

val Fragment.toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

fun toolbarActivity(fragment: Fragment): ToolbarActivity? = fragment.activity as? ToolbarActivity

fun Fragment.getToolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

fun android.content.Context.getToolbarActivity(): ToolbarActivity? = toolbarActivity

fun getToolbarActivity(fragment: Fragment): ToolbarActivity? = fragment.activity as? ToolbarActivity
