package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.util.concurrent.CancellationException

// ---- text watching ----

/**
 * A TextWatcher made of lambdas: before a change, during it (with its position) and after it
 * (with the whole new text).
 */
class AddressTextWatcher(
    private val beforeTextChanged: ((s: CharSequence?, start: Int, count: Int, after: Int) -> Unit)?,
    private val whileTextChanged: ((s: CharSequence?, start: Int, before: Int, count: Int) -> Unit)?,
    private val afterTextChanged: ((text: String) -> Unit)?
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeTextChanged?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        whileTextChanged?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        afterTextChanged?.invoke(s?.toString() ?: "")
    }
}

// ---- failures ----

fun Throwable.logAsError(priority: Int) = logAt(priority, null, this)

/** Runs the block; a failure other than cancellation is logged at the priority and gives null. */
inline fun <T> ignoreException(priority: Int = Log.DEBUG, block: () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logAt(priority, null, t)
    null
}

val Any.logTag: String get() = javaClass.simpleName

fun className(o: Any?): String = o?.javaClass?.simpleName ?: "null"

// ---- colours ----

fun Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha.coerceIn(0, 255))

@JvmName("withAlphaOf")
fun withAlpha(@ColorInt color: Int, alpha: Int): Int = color.withAlpha(alpha)

fun matchesColor(@ColorInt color: Int, @ColorInt other: Int?): Boolean = rgbEquals(color, other)

// ---- fragments ----

/** Adds the pairs to the fragment's arguments and returns the fragment. */
fun <T : Fragment> T.withArgs(vararg pairs: Pair<String, Any?>): T {
    args.putAll(bundleOf(*pairs))
    return this
}

@JvmName("withArgsOf")
fun <T : Fragment> withArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArgs(*pairs)

fun toolbarActivityOf(fragment: Fragment?): ToolbarActivity? = fragment?.activity as? ToolbarActivity

fun Fragment.isViewAccessible(): Boolean = isAlive && view != null

val Fragment.isViewAvailable: Boolean get() = isAlive && view != null

val Fragment.isActiveFragment: Boolean get() = isActive

fun hasView(fragment: Fragment?): Boolean = fragment?.view != null && fragment.isAlive

/** Resumed and visible to the user. */
@JvmName("isOnScreenFun")
fun Fragment.isOnScreen(): Boolean = isResumed && isVisible && isAlive

// ---- progress dialogs ----

fun Context.showProgressDialogRes(messageId: Int?, headingId: Int?, indeterminate: Boolean = true): Dialog? =
    showProgressDialog(messageId, headingId, indeterminate)

/** A progress dialog with the message [messageId] (none when null), at [progress] when given. */
fun Context.createProgressDialog(messageId: Int?, progress: Int?, indeterminate: Boolean): Dialog? =
    showProgressDialog(messageId, null, indeterminate)?.also { dialog -> progress?.let { dialog.updateProgress(it) } }

/** A progress dialog with the message and the progress text (e.g. "3 / 10") given as text. */
fun Context.createTextProgressDialog(message: String?, progressText: String?, indeterminate: Boolean = true): Dialog? =
    getProgressDialogCompat(message, null, indeterminate)?.also { it.setProgressText(progressText) }

/** The progress text (e.g. "3 / 10") next to the bar; null clears it. */
fun Dialog.setProgressText(text: String?) {
    (findViewById<View>(R.id.progress_percent) as? TextView)?.text = text
}

fun Dialog.setMessageText(message: String?) = setProgressMessage(message)

// ---- images ----

fun requestUrl(url: String?, priority: Picasso.Priority = Picasso.Priority.NORMAL): RequestCreator = loadPath(url, priority)

// ---- network ----

/** A short description of the connection for logs: "online" or "offline". */
fun Context.networkStatus(): String = if (isOnline()) "online" else "offline"

// ---- scrolling ----

/** Lifts the host's app bar while the list is scrolled away from its top. */
class ScrollListener2(private val fragment: Fragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        (fragment.activity as? ToolbarActivity)?.appBarLayout?.isLifted = recyclerView.canScrollVertically(-1)
    }
}

// ---- used inside this package ----

val UiDispatcher: kotlinx.coroutines.MainCoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main

/** Lets coroutine cancellation through a catch-all. */
fun Throwable.rethrowCancellation() {
    if (this is CancellationException) throw this
}

/** "JPG", ".Png" -> "jpg", "png". */
fun String.normalizeExtension(): String = trim().removePrefix(".").lowercase(java.util.Locale.US)

/** The content the intent points at: its data, else its shared stream, else its one shared item (several are no one content). */
@JvmName("getUriFromIntentOf")
fun getUriFromIntent(intent: android.content.Intent?): android.net.Uri? {
    if (intent == null) return null
    intent.data?.let { return it }
    @Suppress("DEPRECATION")
    return intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM) as? android.net.Uri
        ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
}

fun android.content.Intent.getUriFromIntent(): android.net.Uri? = getUriFromIntent(this)

fun View.setFocusableFromTouch(focusable: Boolean) {
    isFocusable = focusable
    isFocusableInTouchMode = focusable
}

fun java.io.File.asFileUri(): android.net.Uri = android.net.Uri.fromFile(this)

/** The toasts on screen, so that they can be cancelled together. */
object Toaster {
    val currentToasts: MutableList<android.widget.Toast> = mutableListOf()
}

/** Toasts made with the duration first, as the toast helpers of this package call it. */
object SafeToast {
    fun makeText(context: Context, duration: Int, text: CharSequence): android.widget.Toast =
        android.widget.Toast.makeText(context, text, duration)
}

val Fragment.isOnScreen: Boolean get() = isOnScreen()

/** The ToolbarActivity the view is shown in, if any. */
val View.toolbarActivity: ToolbarActivity? get() = hostToolbarActivity
