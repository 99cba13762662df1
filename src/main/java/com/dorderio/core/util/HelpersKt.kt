/*
 * Collects extension helpers shared across the app: coroutine launchers that log failures instead
 * of crashing, JSON conversion through the shared GSON instance, copying picked documents into a
 * cache folder, number parsing with the device's decimal symbols, notification channel setup, and
 * recoloring of standard widgets to a custom accent. Several helpers below build on launchCatching
 * and withContextCatching, so their failures end in logException. Copies made from content URIs
 * land in a folder named temp_content_uri_folder, which isInTempFolder recognizes later, so
 * deleteIfInTempFolder removes only those copies. The whitelabel functions change colors only when
 * getAccentOrCustomColor differs from getAccentColor, and they mostly replace colors whose RGB
 * matches the default accent or foreground while keeping each color's alpha.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewParent
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.GSON
import com.dorderio.core.R
import com.dorderio.core.base.cacheFolder
import com.dorderio.core.base.colorFor
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentForegroundColor
import com.dorderio.core.base.getAccentForegroundOrCustomColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getBackgroundColor
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.base.getDrawable
import com.dorderio.core.base.getIconActiveColor
import com.dorderio.core.base.getSurfaceColor
import com.dorderio.core.base.getTextColorPrimary
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.isDarkColor
import com.dorderio.core.base.isDarkModeEnabled
import com.dorderio.core.base.recycler.ActivityNestedRecycler
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.Button as CoreButton
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media type for JSON request bodies. toJsonRequestBody attaches it so the body is sent as UTF-8
 * JSON.
 */
val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

var client: OkHttpClient? = null

/**
 * Holds channel ids already known to exist, so ensureChannel skips the lookup for them. It is
 * backed by a ConcurrentHashMap because ensureChannel can run on DEFAULT dispatcher threads
 * through channel and withNotificationManager.
 */
val notificationChannelIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

// Cleanup patterns, created on first use
var integerCleanupRegex: Regex? = null
var decimalCleanupRegex: Regex? = null

/**
 * Short aliases for the kotlinx dispatchers. UI is the main thread, IO suits blocking file and
 * content resolver work, and DEFAULT suits CPU work such as pixel sampling.
 */
val UI: MainCoroutineDispatcher = Dispatchers.Main
val IO: CoroutineDispatcher = Dispatchers.IO
val DEFAULT: CoroutineDispatcher = Dispatchers.Default

val intBuffer = IntArray(81)

/**
 * The state sets come in this order: enabled and checked, enabled and unchecked, disabled and
 * checked, disabled and unchecked. A negative attribute means the state must be absent.
 * applyWhitelabelCheckMark and applyWhitelabelTint build their color arrays in this same order, so
 * the two must change together.
 */
val checkableStates = arrayOf(
    intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked),
    intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
    intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked),
    intArrayOf(-android.R.attr.state_enabled, -android.R.attr.state_checked)
)

/**
 * The empty second set matches any state, so it must stay last. A ColorStateList picks the first
 * set that matches, which gives the first color only to enabled, checked views.
 */
val rippleColorStates = arrayOf(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked), intArrayOf())

fun getContentIntent(mimeType: String): Intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimeType)

/**
 * Catches every Throwable, cancellation included, and logs it at priority. The job then completes
 * normally, so onComplete gets the caught error; it gets the job's own cause only when the job is
 * cancelled before block can catch. Use launchCatching when cancellation must propagate.
 */
fun CoroutineScope.launchCatchingAll(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    priority: Int = 6,
    onComplete: ((Throwable?) -> Unit)? = null
): Job {
    // Written inside the coroutine and read by the completion handler. The handler runs only after
    // the body has finished, so it sees the caught error.
    var error: Throwable? = null
    val job = launch(context) {
        try {
            block()
        } catch (t: Throwable) {
            error = t
            logException(priority, t)
        }
    }
    // it is the job's own failure or cancellation cause. When block's exception was caught, the
    // job ends normally, it is null, and the stored error is passed instead.
    job.invokeOnCompletion { onComplete?.invoke(it ?: error) }
    return job
}

/**
 * Works like launchCatchingAll, but rethrows CancellationException, so a cancelled scope stops the
 * body and onComplete receives the cancellation cause. Any other failure is logged and reported to
 * onComplete.
 */
fun CoroutineScope.launchCatching(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    priority: Int = 6,
    onComplete: ((Throwable?) -> Unit)? = null
): Job {
    var error: Throwable? = null
    val job = launch(context) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error = t
            logException(priority, t)
        }
    }
    job.invokeOnCompletion { onComplete?.invoke(it ?: error) }
    return job
}

/**
 * Main.immediate runs the block at once when the caller is already on the main thread instead of
 * posting it, so UI code started from a callback avoids a frame of delay.
 */
fun CoroutineScope.launchOnMain(block: suspend CoroutineScope.() -> Unit): Job = launch(UI.immediate, block = block)

fun LifecycleCoroutineScope.launchCatchingAllOnMain(
    block: suspend CoroutineScope.() -> Unit,
    onComplete: ((Throwable?) -> Unit)? = null
) {
    // The job is not returned. Failures, including cancellation, are logged and passed to
    // onComplete.
    launchCatchingAll(UI.immediate, block, onComplete = onComplete)
}

/**
 * Returns null on failure, so callers cannot tell a failed block from one that returned null.
 * Cancellation is rethrown so withContext ends together with its caller.
 */
suspend fun <T> withContextCatching(
    dispatcher: CoroutineDispatcher,
    priority: Int = 6,
    block: suspend CoroutineScope.() -> T
): T? = withContext(dispatcher) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(priority, t)
        null
    }
}

/**
 * Deletes the content entry first. When file is given and exists, the result is file.delete() and
 * the resolver count is ignored; otherwise the result is true only if at least one row was
 * removed. Null means the resolver or file call threw.
 */
suspend fun Uri.delete(resolver: ContentResolver, file: File?): Boolean? = withContextCatching(IO) {
    val deleted = resolver.delete(this@delete, null, null) > 0
    if (file != null && file.exists()) file.delete() else deleted
}

/**
 * Recognizes copies made by fileFrom, whose default target folder is named
 * temp_content_uri_folder. With rootDirectory set, the parent path must also contain it: a parent
 * of "/cache/temp_content_uri_folder" passes with root "/cache" and fails with root "/files". A
 * file without a parent is never treated as temporary.
 */
fun File.isInTempFolder(rootDirectory: String?): Boolean {
    val parent = parent
    if (parent == null || !parent.contains("temp_content_uri_folder"))
        return false

    return rootDirectory == null || parent.contains(rootDirectory)
}

fun File.deleteIfInTempFolder(rootDirectory: String? = null) {
    // Fire and forget on the process scope, so the deletion still runs after the calling screen is
    // destroyed. Use the suspending form to learn the result.
    ProcessLifecycleOwner.get().lifecycleScope.launch {
        deleteIfInTempFolderSuspending(rootDirectory)
    }
}

/**
 * Returns false for a file outside the temp folder, delete()'s result for a file inside it, and
 * null if the check or the deletion threw.
 */
suspend fun File.deleteIfInTempFolderSuspending(rootDirectory: String? = null): Boolean? = withContextCatching(IO) {
    if (isInTempFolder(rootDirectory)) delete() else false
}

fun Bundle.putJson(key: String?, value: Any) = putString(key, value.toJson())

/**
 * Use this instead of putJson for generic values such as a list of data objects, because the token
 * keeps the element type that erasure would lose. Read the value back with getExtra and the same
 * token.
 */
fun <T> Bundle.putTypedJson(key: String?, value: T, token: TypeToken<T>) = putString(key, value.toJson(token))

/**
 * Null when the key is missing or the stored text cannot be parsed. Parse errors are logged with
 * the "Extra " prefix.
 */
fun <T> Bundle.getExtra(key: String?, token: TypeToken<T>): T? = getString(key)?.fromJson(token, "Extra ")

fun <T> Intent.getExtraFromIntent(key: String?, token: TypeToken<T>): T? = extras?.getExtra(key, token)

fun Any.toJson(): String = GSON.toJson(this)

fun <T> T.toJson(typeToken: TypeToken<T>): String = GSON.toJson(this, typeToken.type)

/** [json] parsed as [token]'s type (the call form of String.fromJson). */
@JvmName("fromJsonOf")
fun <T> fromJson(json: String, token: TypeToken<T>, errorPrefix: String = ""): T? = json.fromJson(token, errorPrefix)

/**
 * Parses with the shared GSON and returns null instead of throwing. Failures are logged with
 * errorPrefix, the target type and the input text.
 */
fun <T> String.fromJson(token: TypeToken<T>, errorPrefix: String = ""): T? {
    val type = token.type

    return try {
        GSON.fromJson<T>(this, type)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // A duplicate-key error takes a second path: the text is parsed into a generic structure,
        // serialized again and parsed as the requested type. If that yields a value it is
        // returned; otherwise the result is null.
        if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
            logWarning(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))
            fromJson(object : TypeToken<Any>() {})?.let { return it.toJson().fromJson(token) }
        } else {
            logError(Exception("$errorPrefix$type cannot be deserialized from $this", t))
        }

        null
    }
}

/**
 * Pins the screen to its current orientation. The user's rotation setting can still flip between
 * the two landscape sides or the two portrait sides. unlockOrientation hands control back to the
 * system.
 */
fun Activity.lockOrientation() {
    requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    else
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
}

fun Activity.unlockOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

fun Activity.setFullScreenUi(sticky: Boolean, hideNavigation: Boolean) {
    // Clear all immersive, fullscreen and navigation flags before setting the requested ones
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION).inv() or
            (if (sticky) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_IMMERSIVE) or
            // The status bar is always hidden and the layout always extends under it. sticky picks
            // IMMERSIVE_STICKY, where a swipe shows the bars only briefly, over plain IMMERSIVE.
            // The navigation bar is hidden only with hideNavigation.
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or
            (if (hideNavigation) View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0)
}

fun TextView.onImeAction(action: () -> Unit) {
    // The lambda returns true, which marks the editor action as handled after action has run.
    setOnEditorActionListener(ImeActionListener(this) {
        action()
        true
    })
}

/**
 * ClearFocusOnImeAction receives the view and the optional extra action.
 */
fun TextView.clearFocusOnImeAction(action: (() -> Unit)? = null) = onImeAction(ClearFocusOnImeAction(this, action))

/**
 * optString yields "" for a missing key and "null" for a JSON null, so both cases, and the literal
 * text "null", turn into fallback. For example, {"a": null} gives fallback for "a".
 */
fun JSONObject.optStringNull(name: String, fallback: String? = null): String? =
    optString(name).takeIf { it.isNotEmpty() && it != "null" && it != JSONObject.NULL.toString() } ?: fallback

/**
 * Follows the same rules as the JSONObject version, without a fallback: a missing index, a JSON
 * null or the text "null" gives null.
 */
fun JSONArray.optStringNull(index: Int): String? =
    optString(index).takeIf { it.isNotEmpty() && it != "null" && it != JSONObject.NULL.toString() }

/**
 * dismiss can throw when the dialog's window is already gone. Such failures are logged at a low
 * priority and dropped, while cancellation still propagates.
 */
fun DialogInterface.dismissSafely() {
    try {
        dismiss()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logException(3, t)
    }
}

/**
 * Returns null when the dialog was shown and the caught failure otherwise, so callers can skip
 * follow-up work when showing failed.
 */
fun Dialog.showSafely(): Throwable? = try {
    show()
    null
} catch (t: Throwable) {
    if (t is CancellationException) throw t
    logException(3, t)
    t
}

/**
 * Runs task with the receiver held only through a WeakReference, so a long task does not keep a
 * view or bitmap alive. Inside the task, uiThread hands the receiver back on the main thread if it
 * still exists. A null scope runs nothing, and failures are logged through launchCatching at
 * priority.
 */
fun <T> T.doAsync(
    priority: Int = 6,
    scope: CoroutineScope? = ProcessLifecycleOwner.get().lifecycleScope,
    dispatcher: CoroutineDispatcher = DEFAULT,
    task: suspend AsyncContext<T>.() -> Unit
) {
    val asyncContext = AsyncContext(WeakReference(this))
    scope?.launchCatching(dispatcher, { task(asyncContext) }, priority)
}

/** [doAsync] in [scope] (a screen's lifecycle scope: the task ends with it), at the default priority. */
fun <T> T.doAsync(scope: CoroutineScope?, task: suspend AsyncContext<T>.() -> Unit) =
    doAsync(6, scope, DEFAULT, task)

/** [doAsync] in [scope] on [dispatcher], at the default priority. */
fun <T> T.doAsync(scope: CoroutineScope?, dispatcher: CoroutineDispatcher, task: suspend AsyncContext<T>.() -> Unit) =
    doAsync(6, scope, dispatcher, task)

/**
 * Returns false without calling f when the receiver has been garbage collected, and true after f
 * has run on the main thread.
 */
suspend fun <T> AsyncContext<T>.uiThread(f: suspend (T) -> Unit): Boolean = withContext(UI) {
    val ref = weakRef.get() ?: return@withContext false
    f(ref)
    true
}

/**
 * Lists only the fields that are set, separated by single spaces. For example, an intent with
 * action VIEW and flags 0x10000000 gives "act=android.intent.action.VIEW flg=0x10000000". depth
 * counts nested selectors; from 10 on, the selector is written with its own toString instead of
 * recursing.
 */
fun Intent.toLogString(depth: Int): String {
    val b = StringBuilder()
    var first = true

    // Puts a space before every field except the first, tracked through the first flag.
    fun appendSeparator() {
        if (!first)
            b.append(' ')
        first = false
    }

    if (action != null) {
        appendSeparator()
        b.append("act=")
        b.append(action)
    }
    if (categories != null) {
        appendSeparator()
        b.append("cat=[")
        categories.joinTo(b, ",")
        b.append("]")
    }
    if (data != null) {
        appendSeparator()
        b.append("dat=")
        b.append(data)
    }
    if (type != null) {
        appendSeparator()
        b.append("typ=")
        b.append(type)
    }
    // Intent identifiers exist only from API 29.
    if (Build.VERSION.SDK_INT >= 29 && identifier != null) {
        appendSeparator()
        b.append("id=")
        b.append(identifier)
    }
    if (flags != 0) {
        appendSeparator()
        b.append("flg=0x")
        b.append(Integer.toHexString(flags))
    }
    if (`package` != null) {
        appendSeparator()
        b.append("pkg=")
        b.append(`package`)
    }
    if (component != null) {
        appendSeparator()
        b.append("cmp=")
        b.append(component!!.flattenToShortString())
    }
    if (sourceBounds != null) {
        appendSeparator()
        b.append("bnds=")
        b.append(sourceBounds!!.toShortString())
    }
    if (clipData != null) {
        appendSeparator()
        b.append("clip={")
        b.append(clipData)
        b.append('}')
    }
    if (extras != null) {
        appendSeparator()
        b.append(extras)
    }
    if (selector != null) {
        appendSeparator()
        b.append("sel={")
        // Recursion on the selector's own selector. The depth check bounds a long chain of
        // selectors.
        b.append(if (depth < 10) selector!!.toLogString(depth + 1) else selector.toString())
        b.append("}")
    }

    return b.toString()
}

/**
 * On API 26 and later, creates the channel the first time an id is seen in this process. The id is
 * returned either way, so the call can feed a builder directly. The text after the id's last dot
 * selects the importance: "order_updates.4" gives IMPORTANCE_HIGH and, when name is null, the
 * title "Order Updates". An id without a dot gets the default importance and uses its whole text
 * as the title base.
 */
fun NotificationManager.ensureChannel(channelId: String, name: String?): String {
    if (Build.VERSION.SDK_INT >= 26 && !notificationChannelIds.contains(channelId)) {
        try {
            // An existing channel is left as it is, since Android does not let an app raise a
            // channel's importance after creation. Only the cache is updated.
            if (getNotificationChannel(channelId) != null) {
                notificationChannelIds.add(channelId)
                return channelId
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A failed lookup is logged, and the channel is still created.
            logException(6, t)
        }

        // The importance level is encoded after the last dot of the channel id
        val importance = when (channelId.substringAfterLast('.')) {
            "0" -> NotificationManager.IMPORTANCE_NONE
            "1" -> NotificationManager.IMPORTANCE_MIN
            "2" -> NotificationManager.IMPORTANCE_LOW
            "4" -> NotificationManager.IMPORTANCE_HIGH
            "5" -> NotificationManager.IMPORTANCE_MAX
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }

        val channel = NotificationChannel(channelId, name ?: channelId.substringBeforeLast('.').toTitleCase(), importance)
        // Both HIGH and MAX pass this check, so only those channels get lights and vibration.
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            channel.enableLights(true)
            channel.enableVibration(true)
        }
        createNotificationChannel(channel)
        notificationChannelIds.add(channelId)
    }

    return channelId
}

/**
 * Runs the lookup and creation on DEFAULT, which keeps these system calls off the main thread.
 */
suspend fun NotificationManager.channel(channelId: String, name: String?): String =
    withContext(DEFAULT) { ensureChannel(channelId, name) }

/**
 * Stops playback and drops the URI and all three listeners, so the view no longer references the
 * callbacks or their owners.
 */
fun VideoView.cleanUp() {
    stopPlayback()
    setVideoURI(null)
    setOnPreparedListener(null)
    setOnErrorListener(null)
    setOnCompletionListener(null)
}

/** The text parsed as a [Uri]. */
val String.uri: Uri get() = Uri.parse(this)

/**
 * The data URI of view-style intents, otherwise the EXTRA_STREAM of share intents. Null when
 * neither is set.
 */
val Intent.uri: Uri?
    get() = data ?: getParcelableExtra(Intent.EXTRA_STREAM)

/**
 * Turns a URI into a local File on the IO dispatcher. A file URI is returned as its own path,
 * without copying. Other URIs are copied into currentTempFile or a new file in
 * tempContentUriFolder. Returns null when there is no URI or no stream, when access is denied
 * (then requestStoragePermission runs), or when copying fails (then errorToast runs).
 */
suspend fun ContextWrapper.fileFrom(
    intent: Intent?,
    uri: Uri? = intent?.uri,
    tempContentUriFolder: File = File(cacheFolder, "temp_content_uri_folder"),
    sendTrackEvent: Boolean = false,
    handleInFiles: Boolean = false,
    requestStoragePermission: (suspend CoroutineScope.() -> Unit)? = null,
    permissionReady: (suspend CoroutineScope.() -> Unit)? = null,
    currentTempFile: File? = null,
    errorToast: (suspend CoroutineScope.() -> Unit)? = null
): File? = withContext(IO) {
    val source = uri ?: return@withContext null

    try {
        if (source.scheme == ContentResolver.SCHEME_FILE)
            return@withContext source.path?.let(::File)

        // The copy would fail on the first call without the folder, and mkdirs does nothing when
        // it already exists.
        tempContentUriFolder.mkdirs()
        // fileNameFromUrl trims the last segment to a bare name. Without a segment, the current
        // time in milliseconds names the file. An existing target is overwritten.
        val target = currentTempFile
            ?: File(tempContentUriFolder, source.lastPathSegment?.fileNameFromUrl() ?: System.currentTimeMillis().toString())

        // Runs before the stream is opened, so the caller's permission step has finished before
        // access is attempted.
        permissionReady?.invoke(this)

        // A null stream from the resolver gives a null result rather than an empty file.
        contentResolver.openInputStream(source)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        } ?: return@withContext null

        target
    } catch (e: SecurityException) {
        requestStoragePermission?.invoke(this)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(6, t)
        errorToast?.invoke(this)
        null
    }
}

/**
 * Non-suspending entry point. It runs on the main thread in the context's lifecycle scope and
 * passes the result to callback; the result is null when the context is not a ContextWrapper.
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File = File(cacheFolder, "temp_content_uri_folder"),
    sendTrackEvent: Boolean = false,
    requestStoragePermission: (suspend CoroutineScope.() -> Unit)? = null,
    errorToast: (suspend CoroutineScope.() -> Unit)? = null,
    callback: suspend CoroutineScope.(File?) -> Unit
) {
    lifecycleScope.launchOnMain {
        callback(
            (this@fileFrom as? ContextWrapper)?.fileFrom(
                intent,
                tempContentUriFolder = tempContentUriFolder,
                sendTrackEvent = sendTrackEvent,
                requestStoragePermission = requestStoragePermission,
                errorToast = errorToast
            )
        )
    }
}

/**
 * Uses the fragment's scope, so the callback is cancelled with the fragment. A fragment without an
 * activity gets null.
 */
fun Fragment.fileFrom(
    intent: Intent,
    folder: File?,
    requestStoragePermission: (suspend CoroutineScope.() -> Unit)?,
    callback: suspend CoroutineScope.(File?) -> Unit
) {
    lifecycleScope.launchOnMain {
        callback(
            activity?.fileFrom(
                intent,
                tempContentUriFolder = folder ?: File(cacheFolder, "temp_content_uri_folder"),
                sendTrackEvent = true,
                requestStoragePermission = requestStoragePermission
            )
        )
    }
}

/**
 * Copies the document of [intent] into [target] and hands the copy to [callback]; [onDocumentName]
 * gets the document's name first (for a progress message). A file outside the app's own folders is
 * copied too, and its path is passed on as the inaccessible external path (null otherwise).
 */
fun Fragment.fileFrom(
    intent: Intent,
    target: File,
    onDocumentName: (String) -> Unit,
    callback: suspend CoroutineScope.(file: File?, inaccessibleExternalPath: String?) -> Unit
) {
    lifecycleScope.launchOnMain {
        // Without an activity the callback never runs, unlike the other Fragment.fileFrom, which
        // passes null in that case.
        val activity = activity ?: return@launchOnMain
        val uri = intent.uri
        uri?.lastPathSegment?.let(onDocumentName)

        // Only file URIs that point outside filesDir and cacheDir count as external. A path under
        // cacheDir stays null and takes the normal copying path.
        val externalPath = uri?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.path
            ?.takeIf { path -> listOf(activity.filesDir, activity.cacheDir).none { path.startsWith(it.path) } }
        val file = if (externalPath != null)
            // The external file is copied into target, replacing it. An IOException is logged and
            // gives a null file.
            withContext(Dispatchers.IO) {
                try {
                    File(externalPath).copyTo(target, overwrite = true)
                } catch (e: java.io.IOException) {
                    logException(6, e)
                    null
                }
            }
        else
            activity.fileFrom(intent, uri, currentTempFile = target, sendTrackEvent = true)

        // The external path is reported only when a copy exists, so callers never get a path
        // without a file.
        callback(file, externalPath?.takeIf { file != null })
    }
}

/**
 * The document of [intent] as a local file (content is copied into [outputFolder], the temp folder
 * when null) and the path it came from when that is a file outside the app's own folders (else
 * null); [onProgress] gets the document's name first. [previewDimensions] does not change the file.
 */
suspend fun ContextWrapper.fileFrom(intent: Intent, outputFolder: File?, previewDimensions: Boolean, onProgress: (String) -> Unit): Pair<File?, String?> {
    val uri = intent.uri
    uri?.lastPathSegment?.let(onProgress)
    // Applies the same external rule as the Fragment version: file URIs outside filesDir and
    // cacheDir.
    val externalPath = uri?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.path
        ?.takeIf { path -> listOf(filesDir, cacheDir).none { path.startsWith(it.path) } }
    // For a file URI, fileFrom returns the original file, so the first value is then that same
    // external path and nothing is copied.
    val file = fileFrom(intent, uri, tempContentUriFolder = outputFolder ?: File(cacheFolder, "temp_content_uri_folder"))
    return file to externalPath?.takeIf { file != null }
}

/**
 * Both arguments are required; if either is null, the call does nothing. After removal, when the
 * main screen is shown and the toolbar does not lift by itself, its lifted state is set from the
 * list. canScrollVertically(-1) is true while the content is scrolled away from the top.
 */
fun Fragment.removeScrollListener(recyclerView: RecyclerView?, scrollListener: ScrollListener2?) {
    if (recyclerView == null || scrollListener == null)
        return

    try {
        recyclerView.removeOnScrollListener(scrollListener)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logException(6, t)
    }

    if (toolbarActivityOf(this)?.isMainScreenShown() == true && toolbarActivityOf(this)?.isLiftOnScroll == false)
        toolbarActivityOf(this)?.setLiftOnScrollSelected(recyclerView.canScrollVertically(-1))
}

/** Compares the red, green and blue components, ignoring alpha. */
fun rgbEquals(@ColorInt color: Int, @ColorInt other: Int?): Boolean =
    other != null && (other shr 16 and 0xff) == (color shr 16 and 0xff) &&
            (other shr 8 and 0xff) == (color shr 8 and 0xff) && (other and 0xff) == (color and 0xff)

/**
 * Maps the locale's minus sign and decimal separator to '-' and '.', strips characters such as
 * letters, spaces and commas, then parses with BigDecimal. With '.' as the separator, "1,234.50 €"
 * becomes "1234.50", which gives 1234.5. An empty result or a lone minus gives null; text that
 * BigDecimal rejects is logged and gives null.
 */
fun String.parseDouble(): Double? {
    val normalized = replace(getDecimalFormatSymbols().getMinusSignSafely(), '-')
        .replace(getDecimalFormatSymbols().decimalSeparator, '.')

    // Compiled on first use and reused afterwards.
    if (decimalCleanupRegex == null)
        decimalCleanupRegex = Regex("[^\\-\\d\\\\.]+")

    val cleaned = decimalCleanupRegex!!.replace(normalized, "")
    if (cleaned.isEmpty() || cleaned == "-")
        return null

    return try {
        BigDecimal(cleaned).toDouble()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(4, t)
        null
    }
}

/** Strips minus signs and keeps a single, localized decimal separator. */
fun String.toPositiveDecimalInput(): String {
    // With ',' as the separator, "-1.2.5" loses the minus, its dots become commas ("1,2,5"), and
    // only the first comma is kept: "1,25".
    val decimalSeparator = getDecimalFormatSymbols().decimalSeparator
    var decimalNum = replace("-", "")
        .replace(getDecimalFormatSymbols().getMinusSignSafely().toString(), "")
        .replace(".", decimalSeparator.toString())

    if (decimalNum.count { it == decimalSeparator } > 1) {
        val index = decimalNum.indexOf(decimalSeparator)
        decimalNum = StringBuilder(decimalNum.replace(decimalSeparator.toString(), ""))
            .insert(index, decimalSeparator).toString()
    }

    return decimalNum
}

/**
 * Drops ASCII minus signs before parsing, so "-42" gives 42.
 */
fun String.parsePositiveInt(): Int? = replace("-", "").parseInt()

/**
 * After the locale's minus sign is mapped to '-', only digits and minus signs remain. The value is
 * then clamped to the Int range, so "3,000,000,000" gives 2147483647 instead of overflowing. A
 * minus inside the number, as in "12-3", makes BigDecimal fail and gives null after logging.
 */
fun String.parseInt(): Int? {
    val normalized = replace(getDecimalFormatSymbols().getMinusSignSafely(), '-')

    if (integerCleanupRegex == null)
        integerCleanupRegex = Regex("[^\\-\\d]+")

    val cleaned = integerCleanupRegex!!.replace(normalized, "")
    if (cleaned.isEmpty() || cleaned == "-")
        return null

    return try {
        BigDecimal(cleaned).max(BigDecimal(Int.MIN_VALUE)).min(BigDecimal(Int.MAX_VALUE)).toInt()
    } catch (e: NumberFormatException) {
        logException(4, e)
        null
    }
}

/**
 * Clamps instead of rejecting. With min 0 and max 100, "150" gives 100.0. "-5" gives 5.0 when
 * negatives are not allowed and 0.0 when they are. Unparseable text gives null.
 */
fun String.parseDoubleInRange(min: Int, max: Int, allowNegative: Boolean): Double? {
    val value = (if (allowNegative) parseDouble() else replace("-", "").parseDouble())
        ?: return null

    val minValue = min.toDouble()
    return if (minValue <= value && value <= max) value
    else if (value < minValue) minValue
    else max.toDouble()
}

/**
 * Clamps integers the same way. With min 1 and max 10, "0" gives 1 and "25" gives 10.
 */
fun String.parseIntInRange(min: Int, max: Int, allowNegative: Boolean): Int? {
    val value = (if (allowNegative) parseInt() else parsePositiveInt()) ?: return null

    return if (value in min..max) value
    else if (value < min) min
    else max
}

/**
 * A view that already has focus would otherwise keep it after becoming unfocusable.
 */
fun View.setFocusableState(focusable: Boolean) {
    isFocusable = focusable
    isFocusableInTouchMode = focusable

    if (!focusable)
        clearFocus()
}

/**
 * Tints a partly transparent bitmap icon white or black when it would blend into its background.
 * The background color comes from a ShapeDrawable or ColorDrawable on backgroundView, and
 * getBackgroundColor supplies it when that color is transparent or the drawable is of another
 * type. The pixel scan runs through doAsync. The tint is applied only if the view's tag is
 * unchanged, so a view rebound to another image in the meantime is left alone.
 */
fun ImageView.setContrastColor(scope: CoroutineScope?, backgroundView: View = this) {
    val originalTag = tag
    val bitmap = (drawable as? BitmapDrawable)?.bitmap

    // A bitmap without alpha covers its whole box and cannot blend in. Drawables that are not
    // bitmaps are not inspected.
    if (bitmap == null || !bitmap.hasAlpha())
        return

    val backgroundColor = when (val background = backgroundView.background) {
        is ShapeDrawable -> background.paint.color
        is ColorDrawable -> background.color
        else -> null
    }?.takeIf { it != 0 } ?: getBackgroundColor(backgroundView)

    val backgroundIsDark = isDarkColor(backgroundColor)
    val reference = WeakReference(this)

    bitmap.doAsync(scope = scope) {
        val image = weakRef.get() ?: return@doAsync
        var opaquePixels = 0
        var darkPixels = 0

        // Samples every eighth pixel in each direction, so a 64×64 bitmap gives 8×8 = 64 samples.
        for (x in 0 until image.width step 8) for (y in 0 until image.height step 8) {
            val pixel = image.getPixel(x, y)
            // Only pixels with alpha above 127, roughly half opacity or more, are counted.
            if (Color.alpha(pixel) > 127) {
                opaquePixels++
                if (isDarkColor(pixel))
                    darkPixels++
            }
        }

        // The image counts as dark when more than half of the opaque samples are dark: 21 dark of
        // 40 gives 42 > 40. With no opaque samples, it counts as light.
        val imageIsDark = opaquePixels > 0 && darkPixels * 2 > opaquePixels

        // Only tint when the image would blend into its background
        if (imageIsDark == backgroundIsDark) uiThread {
            reference.get()?.takeIf { it.tag == originalTag }
                ?.setColorFilter(if (backgroundIsDark) Color.WHITE else Color.BLACK)
        }
    }
}

/**
 * BottomSheetBehavior.from throws when the view's layout params carry no BottomSheetBehavior, so
 * the search climbs through the parents and logs each miss. The result is null once a parent is
 * not a View.
 */
fun View.findBottomSheetBehavior(): BottomSheetBehavior<View>? = try {
    BottomSheetBehavior.from(this)
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(4, t)
    (parent as? View)?.findBottomSheetBehavior()
}

/**
 * On Nougat and later the sub text appears in the notification header, so the heading goes there.
 * Older versions show it as the title.
 */
fun NotificationCompat.Builder.setHeading(heading: String): NotificationCompat.Builder =
    if (isAndroidNougatOrLater()) setSubText(heading) else setContentTitle(heading)

/**
 * Uses title case for the default locale, so with a Turkish locale "i" becomes "İ". capitalize
 * below upper-cases without a locale.
 */
fun String.capitalizeLocalized(): String {
    val locale = Locale.getDefault()
    return replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
}

/** Changes the visibility through the configured view listener when there is one. */
fun View.setVisibilityWithTint(visibility: Int) {
    // Without a configured listener, the visibility is set directly. With one, the listener is
    // called only when the value changes, and it receives true only for VISIBLE, so INVISIBLE and
    // GONE both arrive as false.
    Config.viewListener.let { ll ->
        if (ll == null) {
            this.visibility = visibility
        } else {
            if (this.visibility != visibility)
                ll.setViewVisible(this, visibility == View.VISIBLE)
        }
    }
}

/**
 * Only a lower-case first character changes. Empty strings are returned unchanged.
 */
fun String.capitalize(): String =
    if (isNotEmpty() && Character.isLowerCase(this[0])) "${Character.toUpperCase(this[0])}${substring(1)}" else this

fun String.decapitalize(): String =
    if (isNotEmpty() && Character.isUpperCase(this[0])) "${Character.toLowerCase(this[0])}${substring(1)}" else this

/**
 * From API 26 the service is started as a foreground service, which must then call startForeground
 * soon after starting. Failures such as background start restrictions are logged and give null.
 */
fun Context.startServiceSafely(intent: Intent): ComponentName? = try {
    if (Build.VERSION.SDK_INT < 26) startService(intent)
    else startForegroundService(intent)
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(6, t)
    null
}

fun Activity.scanMedia(uri: Uri) {
    // From API 29, MediaScannerConnection scans the URI's path, or its full text when it has no
    // path. Older versions broadcast the scan request for the URI.
    if (Build.VERSION.SDK_INT > 28) {
        MediaScannerConnection.scanFile(this, arrayOf(uri.path ?: uri.toString()), null, null)
    } else {
        this.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }
}

/**
 * A document id is split at its first colon: "primary:Download/a.pdf" gives "Download/a.pdf". When
 * the colon is missing or among the first two characters, the text after an encoded "%3A" is used,
 * or the whole id. Non-document URIs fall back to the MediaStore item id, such as "42" for the
 * images collection URI followed by "/42", and otherwise to the path.
 */
fun Uri.getDocumentPath(): String = try {
    val documentId = DocumentsContract.getDocumentId(this)
    val index = documentId.indexOf(':')
    if (index > 1) documentId.substring(index + 1)
    else documentId.substringAfter("%3A")
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(5, t)
    val uriString = toString()
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
    val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()
    val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()

    when {
        uriString.startsWith(images) ->
            uriString.removePrefix(images).removePrefix(File.separator).substringBefore(File.separator)
        uriString.startsWith(videos) ->
            uriString.removePrefix(videos).removePrefix(File.separator).substringBefore(File.separator)
        uriString.startsWith(audio) ->
            uriString.removePrefix(audio).removePrefix(File.separator).substringBefore(File.separator)
        else -> path ?: uriString
    }
}

/**
 * Keeps the part before the colon: "primary:Download/a.pdf" gives "primary". MediaStore image,
 * video and audio URIs give "image", "video" or "audio".
 */
fun Uri.getDocumentType(): String = try {
    val documentId = DocumentsContract.getDocumentId(this)
    val index = documentId.indexOf(':')
    if (index > 1) documentId.substring(0, index)
    else documentId.substringBefore("%3A")
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(5, t)
    val uriString = toString()

    when {
        uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) -> "image"
        uriString.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) -> "video"
        uriString.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) -> "audio"
        else -> path ?: uriString
    }
}

/**
 * Elements in exactly one of the two: [1, 2, 3] and [2, 3, 4] give {1, 4}. Duplicates collapse
 * because the result is a set.
 */
fun <T> Iterable<T>.symmetricDifference(other: Iterable<T>): Set<T> {
    val union = toMutableSet()
    union.addAll(other)
    return union - intersect(other)
}

/**
 * Resolves the title string resource through getTextResource before adding the action.
 */
fun NotificationCompat.Builder.addAction(icon: Int, title: Int, pendingIntent: PendingIntent): NotificationCompat.Builder =
    addAction(icon, getTextResource(title), pendingIntent)

/**
 * API 31 and later reject PendingIntents without a mutability flag, so FLAG_IMMUTABLE is added
 * there. FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
 */
fun pendingIntentFlags(): Int =
    if (Build.VERSION.SDK_INT > 30) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    else PendingIntent.FLAG_UPDATE_CURRENT

val pendingIntentFlags: Int get() = pendingIntentFlags()

/**
 * Sets only onTextChanged. The returned watcher can be passed to removeTextChangedListener later.
 */
fun EditText.addTextChangedListener(onTextChanged: (text: String) -> Unit): AddressTextWatcher =
    addTextWatcher(null, null, onTextChanged)

fun TextView.addAfterTextListener(afterTextChanged: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
    addTextWatcher(null, afterTextChanged)
}

/**
 * TextReplacer adapts the one-argument function, which ignores the old text.
 */
fun TextView.addTextReplacer(replace: (String) -> String?): AddressTextWatcher =
    addTextReplacerWithComparison(TextReplacer(replace))

/** After each change the text becomes what [replace] gives for the text before it and the new one (null: it stays). */
fun TextView.addTextReplacerWithComparison(replace: (oldText: String, newText: String) -> String?): AddressTextWatcher {
    // One holder, starting with the current trimmed text, goes to both the recorder and the
    // replacer, so the text captured before an edit is available after it.
    val oldText = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = getTrimmedText() }
    val recorder = ComparisonRecorder(oldText)
    val replacer = ComparisonReplacer(replace, oldText, this)

    // The recorder runs before each change and the replacer after it, on editableText. A view
    // without editable text skips the replacer.
    return addTextWatcher(
        { s, start, count, after -> recorder(s ?: "", start, count, after) },
        null,
        { editableText?.let(replacer) }
    )
}

/**
 * Creates the watcher and registers it in one step, returning it so it can be removed later.
 */
fun TextView.addTextWatcher(
    beforeTextChanged: ((s: CharSequence?, start: Int, count: Int, after: Int) -> Unit)? = null,
    afterTextChanged: ((s: CharSequence?, start: Int, before: Int, count: Int) -> Unit)? = null,
    onTextChanged: ((text: String) -> Unit)? = null
): AddressTextWatcher = AddressTextWatcher(beforeTextChanged, afterTextChanged, onTextChanged).also { addTextChangedListener(it) }

/**
 * Java's Locale still reports the legacy codes "iw", "ji" and "in", so they are mapped to the
 * current codes "he", "yi" and "id".
 */
fun Locale.getNormalizedLanguage(): String = language.let {
    when (it) {
        "iw" -> "he"
        "ji" -> "yi"
        "in" -> "id"
        else -> it
    }
}

fun String.toJsonRequestBody(): RequestBody = toRequestBody(jsonMediaType)

/**
 * Runs block off the main thread, with the notification manager as both receiver and argument.
 * makeWaitLonger uses the process scope so the work outlives the caller's screen; otherwise the
 * given scope or the context's lifecycle scope cancels it. Failures are logged by launchCatching.
 */
fun Context.withNotificationManager(
    makeWaitLonger: Boolean = false,
    lifecycleScope: CoroutineScope? = null,
    block: suspend NotificationManager.(NotificationManager) -> Unit
) {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val scope = if (makeWaitLonger) ProcessLifecycleOwner.get().lifecycleScope
    else lifecycleScope ?: this.lifecycleScope

    scope.launchCatching(DEFAULT, { block(notificationManager, notificationManager) })
}

/**
 * The last ScreenFragment among the manager's fragments, or the last one matching predicate. Null
 * for a null manager or when none matches.
 */
fun FragmentManager?.getLastScreen(predicate: ((ScreenFragment) -> Boolean)? = null): ScreenFragment? {
    val screens = this?.fragments?.asSequence()?.filterIsInstance<ScreenFragment>() ?: return null
    return if (predicate != null) screens.lastOrNull(predicate) else screens.lastOrNull()
}

/**
 * Locale.US keeps case mapping stable on devices set to Turkish, where "I" would otherwise
 * lower-case to a dotless i.
 */
fun String.toLowerCaseUs(): String = lowercase(Locale.US)

fun String.toUpperCaseUs(): String = uppercase(Locale.US)

fun Enum<*>.toLowerCaseName(): String = name.toLowerCaseUs()

/**
 * Falls back to '-' if reading the symbol throws. parseDouble and parseInt rely on this value.
 */
fun DecimalFormatSymbols.getMinusSignSafely(): Char = try {
    minusSign
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(5, t)
    '-'
}

/**
 * Falls back to '%' if reading the symbol throws.
 */
fun DecimalFormatSymbols.getPercentSafely(): Char = try {
    percent
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(5, t)
    '%'
}

/** Turns a snake case identifier into space separated capitalized words. */
fun String.toTitleCase(): String {
    // For example, "ORDER_STATUS" gives "Order Status", and trailing underscores are dropped. The
    // input needs at least one word, because substring(1) removes the space written before the
    // first word.
    val normalized = StringBuilder()

    for (word in split('_').dropLastWhile { it.isEmpty() }) {
        normalized.append(' ')
        normalized.append(word.toLowerCaseUs().capitalize())
    }

    return normalized.substring(1)
}

/**
 * Recolors the check mark only for a custom accent. The four colors follow checkableStates: the
 * accent when enabled and checked, onSurface at 54% when enabled and unchecked, and onSurface at
 * 38% for both disabled states, each layered over the surface color.
 */
fun CheckedTextView.applyWhitelabelCheckMark(ctx: Context) {
    Fonts.style(this)
    val defaultAccent = getAccentColor(ctx)
    val accent = getAccentOrCustomColor(ctx)

    if (accent != defaultAccent) {
        applyWhitelabelText(ctx)
        val surface = getSurfaceColor(ctx)
        val onSurface = colorFor(ctx, R.attr.colorOnSurface, getTextColorPrimary(ctx))
        val colors = intArrayOf(
            MaterialColors.layer(surface, accent, 1.0f),
            MaterialColors.layer(surface, onSurface, 0.54f),
            MaterialColors.layer(surface, onSurface, 0.38f),
            MaterialColors.layer(surface, onSurface, 0.38f)
        )
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList(checkableStates, colors))
    }
}

fun AlertDialog.applyWhitelabelDialog(fragment: Fragment?) {
    // Styles the dialog's fonts, recolors those of its three buttons that are MaterialButtons,
    // then restyles the rows of a list dialog.
    Fonts.styleDialog(this)

    (getButton(DialogInterface.BUTTON_POSITIVE) as? MaterialButton)?.let { it.applyWhitelabelColors(it.context) }
    (getButton(DialogInterface.BUTTON_NEUTRAL) as? MaterialButton)?.let { it.applyWhitelabelColors(it.context) }
    (getButton(DialogInterface.BUTTON_NEGATIVE) as? MaterialButton)?.let { it.applyWhitelabelColors(it.context) }

    // Uses the content view when it is itself a list, otherwise the dialog's list view. A dialog
    // without a list stops here.
    val list = findViewById<View>(android.R.id.content) as? ListView ?: listView
    if (list != null)
        applyWhitelabelToChildren(fragment, list)
}

/**
 * Handles only direct children, not nested groups. Branch order matters: android.widget.Switch is
 * a CompoundButton, CompoundButton is a Button, and CheckedTextView and EditText are TextViews, so
 * each more specific type is matched before its parent type.
 */
fun applyWhitelabelToChildren(fragment: Fragment?, group: ViewGroup) {
    for (view in group.children) {
        when (view) {
            // Own views style themselves
            is CoreButton, is CheckBox, is RadioButton, is Switch, is com.dorderio.core.view.CheckedTextView,
            is TextInputEditText, is com.dorderio.core.view.TextView -> Unit
            is android.widget.Switch -> Fonts.style(view)
            is CompoundButton -> view.applyWhitelabelButton()
            is Button -> Unit
            is CheckedTextView -> view.applyWhitelabelCheckMark(view.context)
            is EditText -> {
                Fonts.style(view)
                view.applyWhitelabel(fragment)
            }
            is TextView -> {
                Fonts.style(view)
                view.applyWhitelabelText()
            }
        }
    }
}

/**
 * Foreground-service PendingIntents exist only from API 26. Older versions, and calls with
 * foreground false, get a plain service intent. Both paths use pendingIntentFlags.
 */
fun Context.getServicePendingIntent(requestCode: Int, intent: Intent, foreground: Boolean): PendingIntent =
    if (foreground && Build.VERSION.SDK_INT >= 26)
        PendingIntent.getForegroundService(this, requestCode, intent, pendingIntentFlags())
    else
        PendingIntent.getService(this, requestCode, intent, pendingIntentFlags())

/**
 * Applies the font first, then the colors. The color step changes nothing unless the accent is
 * custom.
 */
fun MaterialButton.applyWhitelabelStyle(ctx: Context) {
    Fonts.styleButton(this)
    applyWhitelabelColors(ctx)
}

/**
 * Turns "" into null and leaves null and non-empty strings unchanged.
 */
fun String?.nullIfEmpty(): String? = if (this != null && isEmpty()) null else this

fun CompoundButton.applyWhitelabelButton(ctx: Context = context, tint: ColorStateList? = buttonTintList) {
    Fonts.style(this)
    applyWhitelabelTint(ctx, tint = tint)
}

/**
 * The hosting ComponentActivity's scope, cancelled when that activity is destroyed. Other
 * contexts, such as the application, fall back to the process scope.
 */
val Context.lifecycleScope: LifecycleCoroutineScope
    get() = (getActivity() as? ComponentActivity)?.lifecycleScope
        ?: ProcessLifecycleOwner.get().lifecycleScope

fun Context.applyNeutralOverlay(dark: Boolean?) {
    // Applies only when a whitelabel accent is configured. dark picks the overlay; when it is
    // null, the dark overlay is used if dark mode is off yet the background is dark. The force
    // flag lets the overlay replace values already in the theme.
    if (Config.whitelabelAccent != null)
        theme.applyStyle(
            if (dark ?: (!isDarkModeEnabled && isDarkBackground(this))) R.style.AppTheme_NeutralOverlay_Dark
            else R.style.AppTheme_NeutralOverlay,
            true
        )
}

/**
 * Checks the owner types in this order and falls back to the process scope, so a scope is always
 * returned. For a Fragment it is the fragment's own lifecycle, not its view's.
 */
fun lifecycleScopeOf(owner: Any?): LifecycleCoroutineScope =
    (owner as? Fragment)?.lifecycleScope
        ?: (owner as? Context)?.lifecycleScope
        ?: (owner as? FragmentNestedRecycler<*>)?.fragment?.lifecycleScope
        ?: (owner as? ActivityNestedRecycler<*>)?.activity?.lifecycleScope
        ?: (owner as? View)?.findViewTreeLifecycleOwner()?.lifecycleScope
        ?: ProcessLifecycleOwner.get().lifecycleScope

/**
 * Swaps default accent colors for the custom accent while keeping their alpha. A text color with
 * the default accent's RGB and alpha 0x8A becomes the custom accent with alpha 0x8A. Text in the
 * default accent foreground takes the custom foreground. The highlight, cursor and selection
 * handles are tinted only for selectable text.
 */
fun TextView.applyWhitelabelText(ctx: Context = context, selectable: Boolean = isTextSelectable) {
    if (isInEditMode)
        return

    val defaultAccent = getAccentColor(ctx)
    val accent = getAccentOrCustomColor(ctx)
    if (accent == defaultAccent)
        return

    val defaultForeground = getAccentForegroundColor(ctx)

    // Only the default color is compared, and it is replaced by a single-color list, so colors set
    // for other states are dropped.
    val textColor = textColors.defaultColor
    if (rgbEquals(defaultAccent, textColor))
        setTextColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, textColor shr 24 and 0xff)))
    else if (rgbEquals(defaultForeground, textColor))
        setTextColor(ColorStateList.valueOf(getAccentForegroundOrCustomColor(ctx)))

    val linkColor = linkTextColors.defaultColor
    if (rgbEquals(defaultAccent, linkColor))
        setLinkTextColor(ColorUtils.setAlphaComponent(accent, linkTextColors.defaultColor shr 24 and 0xff))
    else if (rgbEquals(defaultForeground, linkColor))
        setLinkTextColor(ColorStateList.valueOf(getAccentForegroundOrCustomColor(ctx)))

    val drawableTint = TextViewCompat.getCompoundDrawableTintList(this)?.defaultColor
    if (drawableTint != null && rgbEquals(defaultAccent, drawableTint))
        TextViewCompat.setCompoundDrawableTintList(
            this,
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, drawableTint shr 24 and 0xff))
        )

    if (!selectable)
        return

    if (rgbEquals(defaultAccent, highlightColor))
        highlightColor = ColorUtils.setAlphaComponent(accent, highlightColor shr 24 and 0xff)

    // From API 29, public getters expose the cursor and selection handle drawables.
    val sdk = Build.VERSION.SDK_INT
    if (sdk > 28) {
        textCursorDrawable?.let { tint(it, accent) }
        textSelectHandle?.let { tint(it, accent) }
        textSelectHandleLeft?.let { tint(it, accent) }
        textSelectHandleRight?.let { tint(it, accent) }
    } else {
        // Older versions have no public API for the cursor and selection handles
        try {
            // Below API 29, the resource ids are read from TextView's fields and the Editor's
            // cached handle drawables are replaced with tinted copies. A missing field ends this
            // block with a log entry.
            val selectHandleRes = TextView::class.java.getDeclaredField("mTextSelectHandleRes")
                .apply { isAccessible = true }.getInt(this)
            val selectHandleLeftRes = TextView::class.java.getDeclaredField("mTextSelectHandleLeftRes")
                .apply { isAccessible = true }.getInt(this)
            val selectHandleRightRes = TextView::class.java.getDeclaredField("mTextSelectHandleRightRes")
                .apply { isAccessible = true }.getInt(this)
            val cursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                .apply { isAccessible = true }.getInt(this)
            val editor = TextView::class.java.getDeclaredField("mEditor")
                .apply { isAccessible = true }.get(this)
            val editorClass = editor.javaClass

            editorClass.getDeclaredField("mSelectHandleCenter").apply { isAccessible = true }
                .set(editor, tint(selectHandleRes.getDrawable(ctx), accent))
            editorClass.getDeclaredField("mSelectHandleLeft").apply { isAccessible = true }
                .set(editor, tint(selectHandleLeftRes.getDrawable(ctx), accent))
            editorClass.getDeclaredField("mSelectHandleRight").apply { isAccessible = true }
                .set(editor, tint(selectHandleRightRes.getDrawable(ctx), accent))

            // Below API 28 the Editor holds two cursor drawables in an array, and on API 28 a
            // single one. The inner try logs a missing field at a low priority without skipping
            // the handles already set.
            if (sdk < 28) {
                editorClass.getDeclaredField("mCursorDrawable").apply { isAccessible = true }.set(
                    editor,
                    arrayOf(tint(cursorDrawableRes.getDrawable(ctx), accent), tint(cursorDrawableRes.getDrawable(ctx), accent))
                )
            } else {
                try {
                    editorClass.getDeclaredField("mDrawableForCursor").apply { isAccessible = true }
                        .set(editor, tint(cursorDrawableRes.getDrawable(ctx), accent))
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    logException(2, t)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
        }
    }
}

/**
 * With forInputLayout, the enclosing TextInputLayout is recolored: the hint always takes the
 * accent, while the box background and stroke change only when they match the default accent,
 * keeping their alpha. The plain call recolors the field's own text and handles, then repeats with
 * forInputLayout on a layout change.
 */
fun EditText.applyWhitelabel(fragment: Fragment? = null, forInputLayout: Boolean = false) {
    if (isInEditMode)
        return

    val defaultAccent = getAccentColor(context)
    val accent = getAccentOrCustomColor(context)
    if (accent == defaultAccent)
        return

    if (forInputLayout) {
        getTextInputLayout()?.apply {
            hintTextColor = ColorStateList.valueOf(accent)
            if (rgbEquals(defaultAccent, boxBackgroundColor))
                boxBackgroundColor = ColorUtils.setAlphaComponent(accent, boxBackgroundColor shr 24 and 0xff)
            if (rgbEquals(defaultAccent, boxStrokeColor))
                boxStrokeColor = ColorUtils.setAlphaComponent(accent, boxStrokeColor shr 24 and 0xff)
        }
    } else {
        applyWhitelabelText(selectable = true)
        // The input layout may not be attached yet
        onLayoutChange(fragment) { it.applyWhitelabel(forInputLayout = true) }
    }
}

/**
 * Walks up the parents until the chain reaches the view root, which is not a View. The result is
 * null for a field outside any TextInputLayout.
 */
fun EditText.getTextInputLayout(): TextInputLayout? {
    var current = parent
    while (current is View) {
        if (current is TextInputLayout)
            return current
        current = (current as ViewParent).parent
    }
    return null
}

/**
 * Returns true only when the button tint was replaced. For a custom accent, a ripple background is
 * always recolored: the accent at alpha 26 when enabled and checked, otherwise the icon active
 * color at alpha 51 on dark backgrounds or 31 on light ones.
 */
fun CompoundButton.applyWhitelabelTint(
    ctx: Context = context,
    checkedAlpha: Float = 1.0f,
    tint: ColorStateList? = buttonTintList,
    setTint: ((ColorStateList) -> Unit)? = null
): Boolean {
    if (isInEditMode)
        return false

    val defaultAccent = getAccentColor(ctx)
    val accent = getAccentOrCustomColor(ctx)
    var applied = false

    if (accent != defaultAccent) {
        applyWhitelabelText(ctx)
        val rippleAlpha = if (isDarkBackground(ctx)) 51 else 31

        (background?.mutate() as? RippleDrawable)?.setColor(
            ColorStateList(
                rippleColorStates,
                intArrayOf(
                    ColorUtils.setAlphaComponent(accent, 26),
                    ColorUtils.setAlphaComponent(getIconActiveColor(ctx), rippleAlpha)
                )
            )
        )

        // The tint is replaced only when its enabled and checked color equals the default accent
        // layered over the surface at checkedAlpha. The unchecked colors are kept. With setTint,
        // the disabled and checked color becomes the accent layered at rippleAlpha / 256, about
        // 0.2 for 51.
        if (tint != null) {
            val states = checkableStates
            if (rgbEquals(
                    tint.getColorForState(states[0], tint.defaultColor),
                    MaterialColors.layer(getSurfaceColor(ctx), defaultAccent, checkedAlpha)
                )
            ) {
                applied = true
                val colors = intArrayOf(
                    MaterialColors.layer(getSurfaceColor(ctx), accent, checkedAlpha),
                    tint.getColorForState(states[1], tint.defaultColor),
                    if (setTint == null) tint.getColorForState(states[2], tint.defaultColor)
                    else MaterialColors.layer(getSurfaceColor(ctx), accent, rippleAlpha / 256.0f),
                    tint.getColorForState(states[3], tint.defaultColor)
                )
                val list = ColorStateList(states, colors)

                if (setTint != null)
                    setTint(list)
                else
                    buttonTintList = list
            }
        }
    }

    return applied
}

fun TextView.getTrimmedText(): String = text.toString().trim()

/**
 * Returns false for the default accent and true otherwise. A button whose background tint, default
 * or disabled, matches the default accent is treated as filled: its background, ripple, text and
 * icon follow the custom accent and foreground. Any other button has its transparent or accent
 * background, its stroke, and accent text or icon recolored.
 */
fun MaterialButton.applyWhitelabelColors(ctx: Context): Boolean {
    if (isInEditMode)
        return false

    val accent = getAccentOrCustomColor(ctx)
    val defaultAccent = getAccentColor(ctx)
    if (accent == defaultAccent)
        return false

    val foreground = getAccentForegroundOrCustomColor(ctx)
    val backgroundTint = backgroundTintList
    val backgroundColor = backgroundTint?.defaultColor

    if (backgroundTint != null && backgroundColor != null && (rgbEquals(defaultAccent, backgroundColor) ||
                rgbEquals(defaultAccent, backgroundTint.getColorForState(CoreButton.stateDisabled, backgroundColor)))
    ) {
        // Filled button
        val defaultForeground = getAccentForegroundColor(ctx)

        // Entries follow CoreButton.disabledStates. The first keeps the old disabled alpha, and
        // the second replaces the default color only when that color is the default accent.
        backgroundTintList = ColorStateList(
            CoreButton.disabledStates,
            intArrayOf(
                ColorUtils.setAlphaComponent(
                    accent,
                    backgroundTint.getColorForState(CoreButton.stateDisabled, backgroundColor) shr 24 and 0xff
                ),
                if (rgbEquals(defaultAccent, backgroundColor)) ColorUtils.setAlphaComponent(accent, backgroundColor shr 24 and 0xff)
                else backgroundColor
            )
        )

        // The ripple, text and icon need changes only when the custom foreground differs from the
        // default one.
        if (foreground != defaultForeground) {
            val ripple = rippleColor
            val rippleDefault = ripple?.defaultColor
            if (ripple != null && rippleDefault != null && rgbEquals(defaultForeground, rippleDefault)) {
                rippleColor = ColorStateList(
                    CoreButton.rippleStates,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(foreground, ripple.getColorForState(CoreButton.statePressed, rippleDefault) shr 24 and 0xff),
                        ColorUtils.setAlphaComponent(foreground, ripple.getColorForState(CoreButton.stateFocused, rippleDefault) shr 24 and 0xff),
                        ColorUtils.setAlphaComponent(foreground, ripple.getColorForState(CoreButton.stateHovered, rippleDefault) shr 24 and 0xff),
                        ColorUtils.setAlphaComponent(foreground, rippleDefault shr 24 and 0xff)
                    )
                )
            }

            val currentTextColors = textColors
            val textDefault = currentTextColors.defaultColor
            if (rgbEquals(defaultForeground, textDefault) ||
                rgbEquals(defaultForeground, currentTextColors.getColorForState(CoreButton.stateDisabled, textDefault))
            ) {
                setTextColor(
                    ColorStateList(
                        CoreButton.disabledStates,
                        intArrayOf(
                            ColorUtils.setAlphaComponent(
                                foreground,
                                currentTextColors.getColorForState(CoreButton.stateDisabled, textDefault) shr 24 and 0xff
                            ),
                            if (rgbEquals(defaultForeground, textDefault)) ColorUtils.setAlphaComponent(foreground, textDefault shr 24 and 0xff)
                            else textDefault
                        )
                    )
                )
            }

            val currentIconTint = iconTint
            val iconDefault = currentIconTint?.defaultColor
            if (currentIconTint != null && iconDefault != null && rgbEquals(defaultForeground, iconDefault))
                // The icon follows the text colors that were just recolored.
                iconTint = textColors
        }

        return true
    }

    // A transparent background also gets the list, so a checked or disabled state shows the accent
    // at that state's old alpha.
    if (backgroundTint != null && (rgbEquals(defaultAccent, backgroundColor) || backgroundColor == 0)) {
        backgroundTintList = ColorStateList(
            CoreButton.checkedDisabledStates,
            intArrayOf(
                ColorUtils.setAlphaComponent(accent, backgroundTint.getColorForState(CoreButton.stateChecked, defaultAccent) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, backgroundTint.getColorForState(CoreButton.stateDisabled, defaultAccent) shr 24 and 0xff),
                backgroundColor ?: accent
            )
        )
    }

    val stroke = strokeColor
    val strokeDefault = stroke?.defaultColor
    // When the default stroke is the default accent, all three states change. When only the
    // checked stroke is, the default stroke keeps its color.
    if (stroke != null && strokeDefault != null && rgbEquals(defaultAccent, strokeDefault)) {
        strokeColor = ColorStateList(
            CoreButton.checkedDisabledStates,
            intArrayOf(
                ColorUtils.setAlphaComponent(accent, stroke.getColorForState(CoreButton.stateChecked, strokeDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, stroke.getColorForState(CoreButton.stateDisabled, strokeDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, strokeDefault shr 24 and 0xff)
            )
        )
    } else if (stroke != null && strokeDefault != null &&
        rgbEquals(defaultAccent, stroke.getColorForState(CoreButton.stateChecked, strokeDefault))
    ) {
        strokeColor = ColorStateList(
            CoreButton.checkedDisabledStates,
            intArrayOf(
                ColorUtils.setAlphaComponent(accent, stroke.getColorForState(CoreButton.stateChecked, strokeDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, stroke.getColorForState(CoreButton.stateDisabled, strokeDefault) shr 24 and 0xff),
                strokeDefault
            )
        )
    }

    val currentTextColors = textColors
    val textDefault = currentTextColors.defaultColor
    // A button with a stroke color gets a disabled and default list. Others get a list covering
    // selected, activated, disabled and default, each keeping the old alpha of its state.
    if (rgbEquals(defaultAccent, textDefault)) {
        setTextColor(
            if (strokeColor != null) ColorStateList(
                CoreButton.disabledStates,
                intArrayOf(
                    ColorUtils.setAlphaComponent(accent, currentTextColors.getColorForState(CoreButton.stateDisabled, textDefault) shr 24 and 0xff),
                    ColorUtils.setAlphaComponent(accent, textDefault shr 24 and 0xff)
                )
            ) else ColorStateList(
                CoreButton.selectableStates,
                intArrayOf(
                    ColorUtils.setAlphaComponent(accent, currentTextColors.getColorForState(CoreButton.stateSelected, textDefault) shr 24 and 0xff),
                    ColorUtils.setAlphaComponent(accent, currentTextColors.getColorForState(CoreButton.stateActivated, textDefault) shr 24 and 0xff),
                    ColorUtils.setAlphaComponent(accent, currentTextColors.getColorForState(CoreButton.stateDisabled, textDefault) shr 24 and 0xff),
                    ColorUtils.setAlphaComponent(accent, textDefault shr 24 and 0xff)
                )
            )
        )
    }

    val currentIconTint = iconTint
    val iconDefault = currentIconTint?.defaultColor
    // The choice runs the other way round from the text color: buttons with a stroke color get the
    // four-state list, and others copy the text colors just set.
    if (currentIconTint != null && iconDefault != null && rgbEquals(defaultAccent, iconDefault)) {
        iconTint = if (strokeColor != null) ColorStateList(
            CoreButton.selectableStates,
            intArrayOf(
                ColorUtils.setAlphaComponent(accent, currentIconTint.getColorForState(CoreButton.stateSelected, iconDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, currentIconTint.getColorForState(CoreButton.stateActivated, iconDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, currentIconTint.getColorForState(CoreButton.stateDisabled, iconDefault) shr 24 and 0xff),
                ColorUtils.setAlphaComponent(accent, iconDefault shr 24 and 0xff)
            )
        ) else textColors
    }

    return true
}

val Context.toolbarActivity: ToolbarActivity?
    get() = getActivity() as? ToolbarActivity

val View.hostToolbarActivity: ToolbarActivity?
    get() = context.getActivity() as? ToolbarActivity

/**
 * For example, "files/report.pdf?v=2" gives "report.pdf". Text without a slash or query is
 * returned whole.
 */
fun String.fileNameFromUrl(): String = substringAfterLast('/').substringBefore('?')

/** Runs the blocks at once and returns their failures; a null block (a part already done) is skipped. */
suspend fun asyncAll(vararg blocks: (suspend () -> Any?)?): List<Throwable> = withContext(IO) {
    // coroutineScope waits for every block. A cancellation propagates and cancels the others,
    // while ordinary failures are returned in block order: if the second of three blocks throws,
    // the list holds that one throwable.
    coroutineScope {
        blocks.filterNotNull().map { block ->
            async {
                try {
                    block()
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    t
                }
            }
        }.awaitAll().filterNotNull()
    }
}

/**
 * The decor view is passed only so the layout's root params are resolved. attachToRoot is false,
 * so the view is not attached.
 */
fun Activity.inflateLayout(layoutId: Int): View =
    layoutInflater.inflate(layoutId, window.decorView as? ViewGroup, false)

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/**
 * requireActivity throws when the fragment is not attached. The fragment's view, when it is a
 * ViewGroup, supplies the layout params.
 */
fun Fragment.inflateLayoutView(layoutId: Int): View =
    requireActivity().layoutInflater.inflate(layoutId, view as? ViewGroup, false)

/**
 * Compares each element with equals, so numbers must match in type: 1 does not match a stored 1L.
 * JSONObject.NULL equals null, so contains(null) finds JSON nulls.
 */
fun JSONArray.contains(value: Any?): Boolean = (0 until length()).any { get(it) == value }
