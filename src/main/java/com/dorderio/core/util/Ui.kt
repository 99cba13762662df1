package com.dorderio.core.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.net.Uri
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorderio.core.fragment.ScreenFragment
import java.io.File

/** Activities that read a URL from the clipboard for the app. */
interface ClipboardUrlHost

// ---- visibility ----

fun View.applyVisibility(visibility: Int) {
    if (this.visibility != visibility) this.visibility = visibility
}

fun applyVisibility(visibility: Int, view: View) = view.applyVisibility(visibility)

// ---- text and layout callbacks ----

/** Calls the block on each change of the text, with the change's position. */
fun TextView.onTextChanged(block: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit): AddressTextWatcher =
    addTextWatcher(null, block)

/** Runs the block once the view is laid out with a size (now, if it already is). */
fun <V : View> V.onLayoutChanged(fragment: Fragment?, block: (V) -> Unit): LayoutChangeObserver? =
    addLayoutListener(fragment, { it.isLaidOutWithSize() }, false, block)

// ---- fragments ----

/** The topmost screen fragment matching the predicate. */
fun FragmentManager.findFragment(predicate: (Fragment) -> Boolean): ScreenFragment? =
    fragments.lastOrNull { it is ScreenFragment && predicate(it) } as? ScreenFragment

/** The activity the fragment is attached to, if any. */
val Fragment.attachedActivity: Activity? get() = activity

// ---- progress ----

fun View?.setProgressValue(progress: Int) {
    (this as? ProgressBar)?.progress = progress
}

fun Dialog.setProgressValue(progress: Int) = updateProgress(progress)

// ---- web views ----

/** JavaScript and DOM storage on; the cache mode given (WebSettings.LOAD_DEFAULT is -1). */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.setUp(cacheMode: Int = WebSettings.LOAD_DEFAULT) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.cacheMode = cacheMode
}

// ---- content ----

/** Deletes the shared content (when there is a URI) and the local copy, off the main thread. */
suspend fun Uri?.deleteContent(resolver: ContentResolver, file: File?): Boolean? =
    if (this != null) delete(resolver, file)
    else withContextCatching(IO) { file?.takeIf { it.exists() }?.delete() ?: false }

/** Sent to the app's parts when the server configuration changes. */
interface ConfigChangedEvent

fun androidx.core.app.NotificationCompat.Builder.addNotificationAction(
    icon: Int,
    titleId: Int,
    intent: android.app.PendingIntent
): androidx.core.app.NotificationCompat.Builder = addAction(icon, titleId, intent)

/** The "index" argument (0 when absent). */
fun Fragment.argumentIndex(): Int = arguments?.getInt("index") ?: 0

val Fragment.extras: android.os.Bundle get() = args

val Fragment.isSafe: Boolean get() = isAlive

/** An id of this fragment instance, for events meant for it. */
val Fragment.instanceId: Long get() = System.identityHashCode(this).toLong()

fun instanceId(fragment: Fragment): Long = fragment.instanceId

fun WebView.configure() = setUp()

/** The first whole number in the text: "Save 30% now" -> 30. */
fun String.extractInt(): Int? = Regex("-?\\d+").find(this)?.value?.toIntOrNull()

val File.fileUri: Uri get() = Uri.fromFile(this)

fun getNetworkStatus(context: android.content.Context): String = context.networkStatus()

fun hasInternetConnection(context: android.content.Context?): Boolean = isOnline(context)

fun getPercentChar(symbols: java.text.DecimalFormatSymbols): Char = symbols.getPercentSafely()

fun intentToString(depth: Int, intent: android.content.Intent): String = intent.toLogString(depth)

val java.util.Locale.languageCode: String get() = getLanguageCode()
