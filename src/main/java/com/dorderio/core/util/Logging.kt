/*
 * Routes the app's logging through logAt, which clamps the priority, joins message and stack trace
 * into one text, writes it to logcat under LOG_TAG (or to stderr when logcat throws), then hands
 * the raw message and throwable to LogFilters. LogFilters passes each entry to every registered
 * sink whose priority list contains the clamped priority. Sinks can only be added, never removed.
 * Nearly all other functions here, and most members of Logger2, are one-line wrappers that fix the
 * priority and choose whether a message, a throwable or both are passed. Logger2 also forwards to
 * fragment, view and permission helpers, and the file has helpers that turn a throwable into text.
 */
package com.dorderio.core.util

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList

/** Tag of every line this app writes to logcat. */
const val LOG_TAG = "App"

/**
 * Extra log sinks (a log file, crash reporting ...) registered per priority by the application.
 * Each entry written through the helpers below reaches logcat first, then every sink registered
 * for its priority.
 */
object LogFilters {

    /**
     * The three callbacks cover the three shapes an entry can have; dispatch calls exactly one of
     * them per entry. The priorities are the raw Log priority ints passed to add.
     */
    private class Sink(
        val onMessage: (String) -> Unit,
        val onThrowable: (Throwable) -> Unit,
        val onMessageAndThrowable: (String, Throwable) -> Unit,
        val priorities: IntArray
    )

    /**
     * A copy-on-write list lets add run on any thread while dispatch iterates: each loop walks a
     * snapshot and never throws ConcurrentModificationException.
     */
    private val sinks = CopyOnWriteArrayList<Sink>()

    /**
     * Registers a sink for the listed priorities, for example add(a, b, c, Log.WARN, Log.ERROR). A
     * call with no priorities adds a sink that dispatch never calls. Adding the same callbacks
     * twice makes them run twice per entry.
     */
    fun add(
        onMessage: (String) -> Unit,
        onThrowable: (Throwable) -> Unit,
        onMessageAndThrowable: (String, Throwable) -> Unit,
        vararg priorities: Int
    ) {
        sinks.add(Sink(onMessage, onThrowable, onMessageAndThrowable, priorities))
    }

    /**
     * Receives the priority after logAt has clamped it, so a sink registered for a value outside
     * VERBOSE..ASSERT never matches.
     */
    internal fun dispatch(priority: Int, message: String?, t: Throwable?) {
        for (sink in sinks) {
            // Membership is an exact match, not a threshold: a sink registered only for Log.ERROR
            // ignores Log.WARN and Log.ASSERT entries.
            if (priority !in sink.priorities) continue
            // A failing sink must not break logging for the others.
            try {
                // When both message and throwable are null no branch matches, so no sink is
                // called, although logAt still writes "null" to logcat.
                when {
                    message != null && t != null -> sink.onMessageAndThrowable(message, t)
                    t != null -> sink.onThrowable(t)
                    message != null -> sink.onMessage(message)
                }
            } catch (e: Throwable) {
                // This goes straight to Android's Log and not through logAt, so a failing sink
                // never re-enters dispatch.
                Log.e(LOG_TAG, "Log sink failed", e)
            }
        }
    }
}

/** Writes one entry to logcat and the sinks registered for its priority. */
fun logAt(priority: Int, message: String?, t: Throwable?) {
    // Keeps the priority inside the range Log.println takes, for example 0 becomes VERBOSE (2) and
    // 10 becomes ASSERT (7). The clamped value is also the one sinks are matched against.
    val p = priority.coerceIn(Log.VERBOSE, Log.ASSERT)
    // Only the logcat text is joined here; sinks still get the message and the throwable
    // separately.
    val text = when {
        // For message "Upload failed" and an IOException the logcat text is "Upload failed", a
        // newline, then the full trace, which starts with the exception's class and message.
        message != null && t != null -> message + "\n" + t.stackTraceString
        t != null -> t.stackTraceString
        else -> message ?: "null"
    }
    try {
        // Log.println returns without splitting the text, so the whole stack trace goes out as one
        // entry.
        Log.println(p, LOG_TAG, text)
    } catch (e: RuntimeException) {
        // Outside Android (unit tests) logcat is not there.
        System.err.println(text)
    }
    // Sinks run after logcat and on the caller's thread, so a slow sink slows every logging call.
    LogFilters.dispatch(p, message, t)
}

/**
 * Returns the text printStackTrace writes, causes and suppressed exceptions included.
 */
val Throwable.stackTraceString: String
    get() {
        val sw = StringWriter()
        // Closing the PrintWriter through use flushes it before the buffer is read.
        PrintWriter(sw).use { printStackTrace(it) }
        return sw.toString()
    }

/**
 * Function forms of the stackTraceString property, for callers that can't use the extension
 * syntax.
 */
fun stackTraceString(t: Throwable): String = t.stackTraceString

fun stackTraceOf(t: Throwable): String = t.stackTraceString

/** Class name and message of the throwable and of each of its causes. */
val Throwable.throwableSummary: String
    get() = generateSequence(this) { it.cause?.takeIf { c -> c !== it } }
        .take(10)
        .joinToString(" <- ") { "${it.javaClass.name}: ${it.message}" }

/** Message of the throwable, else its summary. */
fun errorMessage(t: Throwable): String = t.message?.takeIf { it.isNotBlank() } ?: t.throwableSummary

/** Text describing an error for a support ticket or a JSON error field. */
fun errorDetails(t: Throwable): String = "${t.throwableSummary}\n${t.stackTraceString}"

/**
 * Returns the message unchanged, so the text version of errorDetails adds no summary and no trace.
 */
fun errorDetails(message: String): String = message

/**
 * Only class names and messages, at most ten levels of causes, with no stack trace.
 */
fun errorString(t: Throwable): String = t.throwableSummary

// ---- messages ----

fun log(message: String) = logAt(Log.DEBUG, message, null)

/**
 * The priority is passed on as given and clamped in logAt, so Log.WARN and 5 log the same.
 */
fun log(priority: Int, message: String) = logAt(priority, message, null)

fun log(priority: Int, t: Throwable) = logAt(priority, null, t)

/**
 * Like the other throwable-only helpers, logs just the stack trace with no message line in front.
 */
fun Throwable.log() = logAt(Log.ERROR, null, this)

fun logMessage(message: String) = logAt(Log.DEBUG, message, null)

fun logMessage(priority: Int, message: String) = logAt(priority, message, null)

fun logVerbose(message: String) = logAt(Log.VERBOSE, message, null)

fun logDebug(message: String) = logAt(Log.DEBUG, message, null)

fun logDebug(t: Throwable) = logAt(Log.DEBUG, null, t)

fun debug(message: String) = logAt(Log.DEBUG, message, null)

fun debugLog(message: String) = logAt(Log.DEBUG, message, null)

fun logD(message: String) = logAt(Log.DEBUG, message, null)

fun logD(t: Throwable) = logAt(Log.DEBUG, null, t)

fun String.d() = logAt(Log.DEBUG, this, null)

/**
 * JvmName keeps the JVM name of this function apart from the String.logInfo extension below.
 */
@JvmName("logInfoOf")
fun logInfo(message: String) = logAt(Log.INFO, message, null)

fun String.logInfo() = logAt(Log.INFO, this, null)

fun logWarning(message: String) = logAt(Log.WARN, message, null)

fun logWarning(t: Throwable) = logAt(Log.WARN, null, t)

fun logW(message: String) = logAt(Log.WARN, message, null)

fun logW(t: Throwable) = logAt(Log.WARN, null, t)

fun warn(message: String) = logAt(Log.WARN, message, null)

fun warn(t: Throwable) = logAt(Log.WARN, null, t)

fun logError(message: String) = logAt(Log.ERROR, message, null)

fun logError(message: String, t: Throwable) = logAt(Log.ERROR, message, t)

fun logError(t: Throwable) = logAt(Log.ERROR, null, t)

fun logError(priority: Int, t: Throwable) = logAt(priority, null, t)

// ---- throwables ----

fun logException(t: Throwable) = logAt(Log.ERROR, null, t)

fun logException(priority: Int, t: Throwable) = logAt(priority, null, t)

fun logThrowable(priority: Int, t: Throwable) = logAt(priority, null, t)

fun Throwable.logThrowable() = logAt(Log.ERROR, null, this)

@JvmName("logThrowableOf")
fun logThrowable(t: Throwable) = logAt(Log.ERROR, null, t)

fun logWithPriority(priority: Int, t: Throwable) = logAt(priority, null, t)

fun caught(priority: Int, t: Throwable) = logAt(priority, null, t)

fun ce(t: Throwable) = logAt(Log.ERROR, null, t)

/** Runs the block; a failure other than cancellation is logged instead of thrown. */
val catchAndLog: (() -> Unit) -> Unit = { block ->
    try {
        // Runs on the caller's thread and returns nothing, so a result of the block can't come out
        // of it.
        block()
    } catch (e: java.util.concurrent.CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine still stops. Kotlin's
        // CancellationException is this same class.
        throw e
    } catch (t: Throwable) {
        logAt(Log.ERROR, null, t)
    }
}

/**
 * Calls the lambda at once and logs its result at debug level.
 */
fun logIfDebug(message: () -> String) = logAt(Log.DEBUG, message(), null)

@JvmName("logIfDebugOf")
fun logIfDebug(t: Throwable) = logAt(Log.DEBUG, null, t)

fun Throwable.logIfDebug() = logAt(Log.DEBUG, null, this)

// ---- reports: errors that reach the crash reporting sinks ----

fun reportException(t: Throwable) = logAt(Log.ERROR, null, t)

/**
 * Names given through JvmName keep these functions apart from the extension functions of the same
 * Kotlin name when seen from Java.
 */
@JvmName("reportOf")
fun report(t: Throwable) = logAt(Log.ERROR, null, t)

fun Throwable.report() = logAt(Log.ERROR, null, this)

fun reportError(t: Throwable) = logAt(Log.ERROR, null, t)

@JvmName("reportWarningOf")
fun reportWarning(t: Throwable) = logAt(Log.WARN, null, t)

fun Throwable.reportWarning() = logAt(Log.WARN, null, this)

/**
 * Despite its section, this entry has DEBUG priority, so it reaches only sinks registered for
 * Log.DEBUG, not those for errors.
 */
fun reportIfDebug(t: Throwable) = logAt(Log.DEBUG, null, t)

/**
 * The logging calls as members, for callers that name the logger object. Its other members pass
 * on to the top-level helpers of this package.
 */
object Logger2 {
    fun log(message: String) = logAt(Log.DEBUG, message, null)
    // A throwable with no priority is logged at ERROR, while a plain message (255) is logged at
    // DEBUG.
    fun log(t: Throwable) = logAt(Log.ERROR, null, t)
    // A null value logs the text "null", because toString on a nullable receiver returns "null".
    fun log(value: Any?) = logAt(Log.DEBUG, value.toString(), null)
    fun log(priority: Int, message: String) = logAt(priority, message, null)
    fun log(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun logAtLevel(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun logNonSilent(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun logWithPriority(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun printThrowable(priority: Int, t: Throwable) = logAt(priority, null, t)
    @JvmStatic
    fun logThrowable(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun logThrowable(t: Throwable) = logAt(Log.ERROR, null, t)
    fun logException(t: Throwable) = logAt(Log.ERROR, null, t)
    fun logException(priority: Int, t: Throwable) = logAt(priority, null, t)
    fun exception(t: Throwable) = logAt(Log.ERROR, null, t)
    fun caught(priority: Int, t: Throwable) = logAt(priority, null, t)

    fun v(message: String) = logAt(Log.VERBOSE, message, null)
    fun verbose(message: String) = logAt(Log.VERBOSE, message, null)
    fun logVerbose(message: String) = logAt(Log.VERBOSE, message, null)
    fun d(message: String) = logAt(Log.DEBUG, message, null)
    fun debug(message: String) = logAt(Log.DEBUG, message, null)
    fun logDebug(message: String) = logAt(Log.DEBUG, message, null)
    fun logMessage(message: String) = logAt(Log.DEBUG, message, null)
    fun i(message: String) = logAt(Log.INFO, message, null)
    fun info(message: String) = logAt(Log.INFO, message, null)
    fun logInfo(message: String) = logAt(Log.INFO, message, null)
    fun w(message: String) = logAt(Log.WARN, message, null)
    fun w(t: Throwable) = logAt(Log.WARN, null, t)
    fun warn(message: String) = logAt(Log.WARN, message, null)
    fun warn(t: Throwable) = logAt(Log.WARN, null, t)
    // Message and throwable together: logcat gets both in one entry, and sinks get them through
    // onMessageAndThrowable.
    fun warn(message: String, t: Throwable) = logAt(Log.WARN, message, t)
    fun warning(message: String) = logAt(Log.WARN, message, null)
    fun warning(t: Throwable) = logAt(Log.WARN, null, t)
    fun logWarning(message: String) = logAt(Log.WARN, message, null)
    fun logWarning(t: Throwable) = logAt(Log.WARN, null, t)
    fun e(message: String) = logAt(Log.ERROR, message, null)
    fun e(t: Throwable) = logAt(Log.ERROR, null, t)
    fun error(message: String) = logAt(Log.ERROR, message, null)
    fun error(t: Throwable) = logAt(Log.ERROR, null, t)
    fun error(message: String, t: Throwable) = logAt(Log.ERROR, message, t)
    fun logError(message: String) = logAt(Log.ERROR, message, null)
    fun logError(t: Throwable) = logAt(Log.ERROR, null, t)

    fun report(t: Throwable) = logAt(Log.ERROR, null, t)
    @JvmStatic
    fun reportException(t: Throwable) = logAt(Log.ERROR, null, t)
    fun reportError(t: Throwable) = logAt(Log.ERROR, null, t)
    fun reportWarning(t: Throwable) = logAt(Log.WARN, null, t)
    fun c(t: Throwable) = logAt(Log.ERROR, null, t)

    // Lets a caller write AppLogger += e to log e at error level.
    operator fun plusAssign(t: Throwable) = logAt(Log.ERROR, null, t)
    // Lets a caller write L(Log.WARN, e).
    operator fun invoke(priority: Int, t: Throwable) = logAt(priority, null, t)

    fun stackTraceOf(t: Throwable): String = t.stackTraceString
    fun message(t: Throwable): String = errorMessage(t)
    fun errorString(t: Throwable): String = t.throwableSummary
    fun format(t: Throwable): String = errorDetails(t)
    // Returns the throwable unchanged.
    fun toLogEntry(t: Throwable): Throwable = t

    // Fragment, view and permission helpers reached through this object.
    fun isAlive(fragment: Fragment?): Boolean = com.dorderio.core.util.isAlive(fragment)
    fun isActive(fragment: Fragment?): Boolean = com.dorderio.core.util.isActive(fragment)
    fun isAttached(fragment: Fragment?): Boolean = com.dorderio.core.util.isAttached(fragment)
    fun isReady(fragment: Fragment?): Boolean = com.dorderio.core.util.isReady(fragment)
    fun isUsable(fragment: Fragment?): Boolean = com.dorderio.core.util.isUsable(fragment)
    fun isShowing(fragment: Fragment?): Boolean = com.dorderio.core.util.isShowing(fragment)
    fun argsOf(fragment: Fragment): Bundle = fragment.args
    fun argumentsOf(fragment: Fragment): Bundle = fragment.args
    fun fragmentArguments(fragment: Fragment): Bundle = fragment.args
    fun fragmentUrl(fragment: Fragment): String? = com.dorderio.core.util.fragmentUrl(fragment)
    fun stringArgument(fragment: Fragment): String? = fragment.stringArgument()
    @JvmStatic
    fun setTextArgument(fragment: Fragment, text: String?) = com.dorderio.core.util.setTextArgument(fragment, text)
    fun setRequesterId(fragment: Fragment, id: Long) = fragment.setRequesterId(id)
    fun screenId(fragment: Fragment): Long = fragment.screenId
    // Throws IllegalStateException when the fragment has no activity, and ClassCastException when
    // its activity is not a ToolbarActivity.
    fun toolbarActivity(fragment: Fragment): ToolbarActivity = fragment.requireActivity() as ToolbarActivity
    // Returns null in both of those cases instead.
    fun getToolbarActivity(fragment: Fragment): ToolbarActivity? = fragment.activity as? ToolbarActivity
    fun setImageTint(view: android.widget.ImageView, color: Int) = com.dorderio.core.util.setImageTint(view, color)
    fun setBackgroundTint(color: Int, view: android.view.View) = com.dorderio.core.util.setBackgroundTint(color, view)
    fun setBackground(view: android.view.View, color: Int) = com.dorderio.core.util.setBackground(view, color)
    fun tinted(drawable: android.graphics.drawable.Drawable, color: Int) = com.dorderio.core.util.tint(drawable, color)
    fun showError(view: android.widget.TextView, messageId: Int) = view.showError(messageId)
    fun hasPermission(context: android.content.Context, permission: String): Boolean =
        com.dorderio.core.util.hasPermission(context, permission)
    fun checkPermissions(fragment: Fragment, permissions: Array<out String>, requestCode: Int): Boolean =
        com.dorderio.core.util.checkPermissions(fragment, permissions, requestCode)
}

/** The same logger under its shorter names. */
val Logger: Logger2 get() = Logger2
/**
 * Each of these getters returns the one Logger2 object, so all these names share the same members.
 */
val L: Logger2 get() = Logger2
val AppLogger: Logger2 get() = Logger2

fun logE(message: String) = logAt(Log.ERROR, message, null)

fun logE(t: Throwable) = logAt(Log.ERROR, null, t)

/** The class name of this object, for log lines. */
val Any.simpleName: String get() = javaClass.simpleName

/** Records the throwable at error level (it reaches the crash reporting sink). */
fun Throwable.recordException() = logAt(Log.ERROR, null, this)

/**
 * Logs at ERROR, so it reaches the sinks registered for Log.ERROR.
 */
fun reportIssue(t: Throwable) = logAt(Log.ERROR, null, t)

/** A request that could not even be sent (no connection, bad address ...), logged as a warning. */
fun Throwable.unableToInitiateRequest() = logAt(Log.WARN, "Unable to initiate request", this)

/** Logs [t] at [priority] unless it is a cancellation, which is normal control flow. */
fun reportIfNeeded(priority: Int, t: Throwable) {
    // Checks for the java.util.concurrent class, which covers coroutine cancellation as well, so a
    // cancelled job leaves nothing in the log.
    if (t !is java.util.concurrent.CancellationException)
        logAt(priority, null, t)
}

/** A number that tells objects apart in logs and events (their identity hash code). */
fun objectId(o: Any?): Long = System.identityHashCode(o).toLong()

/** Logs this throwable at error level (see logException). */
@JvmName("logExceptionOf")
fun Throwable.logException() = logAt(Log.ERROR, null, this)
