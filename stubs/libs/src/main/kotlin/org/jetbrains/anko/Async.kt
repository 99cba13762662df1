// Stands in for Anko's background helpers (org.jetbrains.anko.doAsync, AnkoAsyncContext, uiThread,
// Context.runOnUiThread): work on a background executor, results posted to the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a background task knows of its owner: a weak reference, so the task doesn't keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private val backgroundExecutor: ExecutorService by lazy { Executors.newCachedThreadPool() }

private val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

/** Runs [f] on the main thread (at once when already there). */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (isMainThread) f() else mainHandler.post { f() }
}

/**
 * Runs [f] with the owner on the main thread, if the owner still exists; returns false when it is
 * gone (then [f] doesn't run).
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (isMainThread) f(ref) else mainHandler.post { f(ref) }
    return true
}

/**
 * Runs [task] on a background thread. A failure goes to [exceptionHandler] when one is given;
 * otherwise it ends the returned Future with that failure.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler == null) throw t
            exceptionHandler(t)
        }
    }
}
