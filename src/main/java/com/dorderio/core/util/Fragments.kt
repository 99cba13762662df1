package com.dorderio.core.util

import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.hideKeyboard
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

@JvmName("argumentsBundleOf")
fun argumentsBundle(fragment: Fragment): Bundle = fragment.args

val Fragment.argsBundle: Bundle get() = args

fun argsOf(fragment: Fragment): Bundle = fragment.args

fun argumentsOf(fragment: Fragment): Bundle = fragment.args

fun Fragment.requireArgs(): Bundle = requireArguments()

@JvmName("requireArgsOf")
fun requireArgs(fragment: Fragment): Bundle = fragment.requireArguments()

/** The arguments, or an empty bundle when the fragment has none (nothing is set on it). */
val Fragment.argumentsOrEmpty: Bundle get() = arguments ?: Bundle()

fun Fragment.argumentsOrEmpty(): Bundle = arguments ?: Bundle()

/** The text argument: a URL for web screens, an id or a query for others. */
fun Fragment.stringArgument(): String? = arguments?.getString("text")

/** The id of the project the fragment was opened for (its "argProjectId" argument). */
val Fragment.projectId: String? get() = arguments?.getString("argProjectId")

/** What the fragment was opened to do (its "argAction" argument, e.g. "SPLIT_PDF"). */
val Fragment.argAction: String? get() = arguments?.getString("argAction")

fun fragmentUrl(fragment: Fragment): String? = fragment.arguments?.getString("text")

fun setTextArgument(fragment: Fragment, text: String?) {
    fragment.args.putString("text", text)
}

/** Id of the screen that asked for this one, so that results go back to it. */
fun Fragment.setRequesterId(id: Long) {
    args.putLong("argRequesterId", id)
}

fun Fragment.setRequesterId(id: Int) = setRequesterId(id.toLong())

@JvmName("setRequesterIdOf")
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

@JvmName("isAliveFun")
fun Fragment.isAlive(): Boolean = isAlive

@JvmName("isAliveOf")
fun isAlive(fragment: Fragment?): Boolean = fragment?.isAlive == true

/** Neither finishing nor destroyed. */
val Activity.isAlive: Boolean
    get() = !isGone

@JvmName("isAliveFun")
fun Activity.isAlive(): Boolean = isAlive

/** Alive, with its view created. */
val Fragment.isActive: Boolean
    get() = isAlive && view != null

/** The function form, for screens (a Fragment::isActive reference then stays the property). */
fun com.dorderio.core.fragment.ScreenFragment.isActive(): Boolean = (this as Fragment).isActive

@JvmName("isActiveOf")
fun isActive(fragment: Fragment?): Boolean = fragment?.isActive == true

val Fragment.isFragmentActive: Boolean get() = isActive

@JvmName("isFragmentActiveFun")
fun Fragment.isFragmentActive(): Boolean = isActive

@JvmName("isFragmentActiveOf")
fun isFragmentActive(fragment: Fragment?): Boolean = fragment?.isActive == true

/** Attached to an activity. */
fun Fragment.isAttached(): Boolean = isAdded && !activity.isGone

@JvmName("isAttachedOf")
fun isAttached(fragment: Fragment?): Boolean = fragment?.isAttached() == true

/** Alive, with its view created and laid out for the user. */
val Fragment.isReady: Boolean
    get() = isActive && !isHidden

@JvmName("isReadyFun")
fun Fragment.isReady(): Boolean = isReady

@JvmName("isReadyOf")
fun isReady(fragment: Fragment?): Boolean = fragment?.isReady == true

val Fragment.isUsable: Boolean get() = isAlive

@JvmName("isUsableFun")
fun Fragment.isUsable(): Boolean = isAlive

@JvmName("isUsableOf")
fun isUsable(fragment: Fragment?): Boolean = fragment?.isAlive == true

/** Shown: ready and visible. */
fun Fragment.isShowing(): Boolean = isReady && isVisible

@JvmName("isShowingOf")
fun isShowing(fragment: Fragment?): Boolean = fragment?.isShowing() == true

// ---- host activity ----

fun Fragment.toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

val Fragment.toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

@JvmName("toolbarActivityOfFragment")
fun toolbarActivity(fragment: Fragment): ToolbarActivity? = fragment.activity as? ToolbarActivity

@JvmName("getToolbarActivityFun")
fun Fragment.getToolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

fun android.content.Context.getToolbarActivity(): ToolbarActivity? = toolbarActivity

@JvmName("getToolbarActivityOf")
fun getToolbarActivity(fragment: Fragment): ToolbarActivity? = fragment.activity as? ToolbarActivity

/** The most recent screen in [fragmentManager] that matches [predicate] (see FragmentManager.getLastScreen). */
fun getLastScreen(fragmentManager: androidx.fragment.app.FragmentManager?, predicate: ((com.dorderio.core.fragment.ScreenFragment) -> Boolean)?) =
    fragmentManager.getLastScreen(predicate)

/** Whether the activity is resumed (false without one). */
fun android.app.Activity?.isResumed(): Boolean =
    (this as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) == true

/** Whether the fragment's screens are drawn dark (dark mode, or a dark theme background). */
val Fragment.isDarkTheme: Boolean
    get() = context?.isDarkBackground ?: false

// Other names for the requester id (the screen that asked for this one gets its result through it).

fun Fragment.setCallerHash(id: Int) = setRequesterId(id)

fun Fragment.setCallerId(id: Long) = setRequesterId(id)

fun Fragment.setRequestId(id: Long) = setRequesterId(id)

fun Fragment.setTargetHashCode(id: Long) = setRequesterId(id)

fun Fragment.putHashCode(id: Long) = setRequesterId(id)

fun setCallbackId(fragment: Fragment, id: Long) = fragment.setRequesterId(id)

/** The header of a picker screen (see withTitle). */
fun <T : Fragment> T.setPickerTitle(title: CharSequence?): T = withTitle(this, title)

/** The "item" argument as text. */
fun Fragment.itemArgument(): String? = arguments?.getString("item")

/** The arguments the screen was created with (created empty when it has none). */
val Fragment.argInitialArguments: Bundle get() = args

fun Fragment.safeArguments(): Bundle = argumentsOrEmpty

/** The URL a web screen shows (its text argument). */
val Fragment.urlArgument: String? get() = stringArgument()

/** The value stored as JSON under [key] of [arguments], as the type of [token]. */
fun <T> readJsonArgument(arguments: Bundle, key: String, token: com.google.gson.reflect.TypeToken<T>): T? = arguments.getExtra(key, token)

/** The item the screen shows, as its text argument (see stringArgument). */
fun <T : Fragment> T.setItemName(name: String?): T = withArgs("text" to name)

/** The index of the item the screen shows, under "index" (see setIndex). */
fun <T : Fragment> T.setItemIndex(index: Int): T = setIndex(index)

/** The text argument (under "text", see stringArgument). */
fun <T : Fragment> T.setArgText(text: String?): T = withArgs("text" to text)

/** The font family a font picker opens at, under "font" (as FontPicker reads it). */
fun <T : Fragment> T.setArgFont(font: String?): T = withArgs("font" to font)

/** The type (tab) a picker opens at, under "index" (as setIndex). */
fun <T : Fragment> T.setArgType(type: Int): T = setIndex(type)

/** The requester id (see setRequesterId) as text; null when none was given. */
val Fragment.callerId: String?
    get() = arguments?.takeIf { it.containsKey("argRequesterId") }?.getLong("argRequesterId")?.toString()

/** The caller's id as the page picker's starters pass it, under "item" (results echo it back as text). */
val Fragment.callerIdArgument: String? get() = arguments?.getString("item")

/** The text of a screen's accept button, under "argButtonText"; null when the opener gave none. */
val Fragment.buttonTextArgument: String? get() = arguments?.getString("argButtonText")

/** The count the screen was opened with, under "argQuantity"; 1 when the opener gave none. */
fun Fragment.getQuantity(): Int = arguments?.getInt("argQuantity", 1) ?: 1

/** The string resource of the screen's call-to-action button, under "argCtaTextRes"; 0 when the opener gave none. */
val Fragment.ctaTextRes: Long get() = arguments?.getLong("argCtaTextRes", 0L) ?: 0L

/** Back on this screen from an activity it started: the keyboard that activity may have left open is closed. */
fun Fragment.handleActivityReturn(): Boolean = hideKeyboard()

/** The name of the place the screen was opened from, under "source" (for analytics); null when the opener gave none. */
fun Fragment.sourceName(): String? = arguments?.getString("source")

/** The product (store id) a payment screen is for, under "argProduct"; null when the opener gave none. */
fun Fragment.productArg(): String? = arguments?.getString("argProduct")
