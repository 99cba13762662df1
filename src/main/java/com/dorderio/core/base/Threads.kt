package com.dorderio.core.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** The handler of the main looper; every delayed block below is posted through it. */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Time until which [uiBlocked] reports `true`, on the [SystemClock.uptimeMillis] clock. */
@Volatile
private var uiBlockedUntil = 0L

/** Runs [block] on the main thread after [delayMs] milliseconds (at the next turn of the main loop for 0). */
fun runDelayed(delayMs: Long = 0L, block: () -> Unit) {
    mainHandler.postDelayed(block, delayMs)
}

/** Runs [block] on the main thread after this many milliseconds. */
@JvmName("runDelayedFor")
fun Long.runDelayed(block: () -> Unit) = runDelayed(this, block)

fun postDelayed(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun delayed(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun runAfter(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

/** Runs [block] on the main thread after this many milliseconds: `20L runAfter { ... }`. */
@JvmName("runAfterFor")
infix fun Long.runAfter(block: () -> Unit) = runDelayed(this, block)

fun runAfterDelay(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun runOnUi(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun runOnMainThread(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun runDelayedOnUiThread(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun ui(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun uiDelayed(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

/** Posts [block] to the main thread, to run after the work already queued there. */
fun postOnMain(block: () -> Unit) = runDelayed(0L, block)

/** Runs [block] on the main thread after this many milliseconds. */
fun Long.schedule(block: () -> Unit) = runDelayed(this, block)

val isUiThread: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

/** Throws [IllegalStateException] when called off the main thread. */
fun ensureUiThread() {
    check(isUiThread) { "Must be called on the UI thread, not on ${Thread.currentThread().name}" }
}

/** Blocks touch input of the app's activities for [durationMs] milliseconds (see [uiBlocked]). */
fun pauseUi(durationMs: Long) {
    uiBlockedUntil = maxOf(uiBlockedUntil, SystemClock.uptimeMillis() + durationMs)
}

/** `true` while a [pauseUi] period lasts. */
val uiBlocked: Boolean get() = SystemClock.uptimeMillis() < uiBlockedUntil

fun runOnUiDelayed(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)

fun postOnMainThread(block: () -> Unit) = runDelayed(0L, block)

/** Runs [block] on the main thread after [delayMs]. */
fun waitFor(delayMs: Long, block: () -> Unit) = runDelayed(delayMs, block)
