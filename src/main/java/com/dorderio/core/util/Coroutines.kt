package com.dorderio.core.util

import com.dorderio.core.base.getActivity
import android.app.Activity
import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// ---- scopes ----

/** The lifecycle scope of the owner (fragment, activity, view, context), else the process scope. */
@JvmName("getLifecycleScopeOf")
fun getLifecycleScope(owner: Any?): LifecycleCoroutineScope = lifecycleScopeOf(owner)

fun Any?.getLifecycleScope(): LifecycleCoroutineScope = lifecycleScopeOf(this)

@JvmName("getLifecycleScopeForOf")
fun getLifecycleScopeFor(owner: Any?): LifecycleCoroutineScope = lifecycleScopeOf(owner)

fun Any?.getLifecycleScopeFor(): LifecycleCoroutineScope = lifecycleScopeOf(this)

val View.lifecycleScopeFor: LifecycleCoroutineScope get() = lifecycleScopeOf(this)

/** The lifecycle scope of the owner (fragment, activity or its context, view), or null when it has none. */
val Any.lifecycleScopeOrNull: LifecycleCoroutineScope?
    get() = when (this) {
        is Fragment -> lifecycleScope
        is LifecycleOwner -> lifecycleScope
        is Context -> (this.getActivity() as? ComponentActivity)?.lifecycleScope
        is View -> findViewTreeLifecycleOwner()?.lifecycleScope
        else -> null
    }

/** Runs the block with a weak reference to the owner in the scope (none: nothing runs); failures are logged. */
fun <T> launch(
    owner: T,
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job? {
    val asyncContext = AsyncContext(WeakReference(owner))
    return scope?.launchCatching(dispatcher, { asyncContext.block() })
}

val Context.scope: LifecycleCoroutineScope get() = lifecycleScope

val Activity.activityScope: LifecycleCoroutineScope? get() = (this as? ComponentActivity)?.lifecycleScope

fun Activity.activityScope(): LifecycleCoroutineScope = lifecycleScopeOf(this)

// ---- launching: failures are logged, never thrown ----

fun CoroutineScope.launchSafely(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = launchCatching(context, block)

@JvmName("launchSafelyOf")
fun launchSafely(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job = scope.launchCatching(context, block)

/** In the owner's scope, on the main thread or else on the IO dispatcher. */
fun Any.launchSafely(onMain: Boolean, block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScopeOf(this).launchCatching(if (onMain) UI.immediate else IO, block)

fun <T> launchSafely(
    owner: T,
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = scope.launchCatching(context, { AsyncContext(WeakReference(owner)).block() })

fun CoroutineScope.launchMain(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(UI.immediate, block)

/** A job of this scope (cancelled with it); failures are logged, cancellation ends it quietly. */
fun CoroutineScope.launchCancelling(block: suspend CoroutineScope.() -> Unit): Job = launchCatching(block = block)

/** Runs the block with a weak reference to the owner, in the given scope (else the owner's). */
fun <T> T.launchAsync(
    scope: CoroutineScope? = null,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job {
    val asyncContext = AsyncContext(WeakReference(this))
    return (scope ?: lifecycleScopeOf(this)).launchCatching(context, { asyncContext.block() })
}

@JvmName("launchAsyncOf")
fun <T> launchAsync(
    owner: T,
    scope: CoroutineScope?,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = owner.launchAsync(scope, context, block)

fun <T> T.launchCoroutine(
    scope: CoroutineScope? = null,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context, block)

fun <T> T.launchInScope(
    scope: CoroutineScope? = null,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context, block)

@JvmName("launchInScopeOf")
fun <T> launchInScope(
    owner: T,
    scope: CoroutineScope?,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = owner.launchAsync(scope, context, block)

fun <T> T.launchWithDispatcher(
    scope: CoroutineScope?,
    context: CoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context, block)

/** In the owner's scope on the IO dispatcher. */
fun <T> T.runAsync(block: suspend AsyncContext<T>.() -> Unit): Job = launchAsync(null, IO, block)

@JvmName("runAsyncOf")
fun <T> runAsync(owner: T, block: suspend AsyncContext<T>.() -> Unit): Job = owner.launchAsync(null, IO, block)

fun <T> T.doAsyncSafely(block: suspend AsyncContext<T>.() -> Unit): Job = launchAsync(null, DEFAULT, block)

/** Runs the block in the owner's scope in the given context. */
fun <T> T.runInContext(context: CoroutineContext, block: suspend AsyncContext<T>.() -> Unit): Job =
    launchAsync(null, context, block)

fun <T> T.launchInLifecycle(
    scope: CoroutineScope?,
    context: CoroutineContext?,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context ?: EmptyCoroutineContext, block)

fun <T> T.launchIo(
    scope: CoroutineScope? = null,
    context: CoroutineContext = IO,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context, block)

fun CoroutineScope.launchOn(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launchCatching(context, block)

fun <T> T.launchOn(
    scope: CoroutineScope?,
    context: CoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, context, block)

fun <T> T.launchOnDispatcher(
    scope: CoroutineScope?,
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchAsync(scope, dispatcher, block)

fun <T> launchOnScope(
    owner: T,
    scope: CoroutineScope?,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = owner.launchAsync(scope, context, block)

/** Runs the block with the notification manager; makeWaitLonger keeps it going past the screen. */
fun Context.launchWithNotificationManager(
    makeWaitLonger: Boolean = false,
    block: suspend (android.app.NotificationManager) -> Unit
) = withNotificationManager(makeWaitLonger, null) { block(it) }

/** Runs [block] on the main thread (at once when already there) in [scope]. */
fun launchOnMain(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchOnMain(block)

/** As launchSafely(owner, scope, context, block), with this as the owner. */
@JvmName("launchSafelyAsOwner")
fun <T : Any> T.launchSafely(
    scope: CoroutineScope,
    context: CoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job = launchSafely(this, scope, context, block)

/** Runs [block] in [context]; any failure but cancellation is logged and gives null. */
suspend fun <T> withContextOrNull(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T? =
    withContext(context) {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(6, t)
            null
        }
    }

/** Launches [block] on the main thread in the activity's scope, unless the activity is finishing or gone. */
fun <T : Activity> T.launchWithActivityCheck(block: suspend CoroutineScope.() -> Unit): Job? =
    if (isFinishing || isDestroyed) null else lifecycleScopeOf(this).launchCatching(UI.immediate, block)

/** The scope of the lifecycle the view belongs to (its fragment's or activity's, else the process's). */
val View.viewScope: LifecycleCoroutineScope get() = lifecycleScopeOf(this)

/** A weak reference to the owner of a launched block, so the block does not keep it alive. */
class WeakHolder<T>(val ref: WeakReference<T>)

/** Runs [block] in [scope] (on the main thread unless [context] says otherwise) with only a weak reference to this owner. */
fun <T : Any> T.launchWeak(
    scope: CoroutineScope,
    context: CoroutineContext = UI.immediate,
    block: suspend CoroutineScope.(WeakHolder<T>) -> Unit
): Job {
    val holder = WeakHolder(WeakReference(this))
    return scope.launchCatching(context, { block(holder) })
}

/** Runs [block] in the scope of the receiver's lifecycle, holding the receiver weakly; failures are logged. */
fun <T : Any> T.launchSuspending(context: CoroutineContext = EmptyCoroutineContext, block: suspend AsyncContext<T>.() -> Unit): Job =
    lifecycleScopeOf(this).launchCatching(context, { AsyncContext(this@launchSuspending).block() })

/** Runs [block] in [scope] with [context], cancelled when the view leaves its window first. */
fun View.launchOnView(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
    val job = scope.launchCatching(context, block)
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            job.cancel()
        }
    }
    addOnAttachStateChangeListener(listener)
    job.invokeOnCompletion { post { removeOnAttachStateChangeListener(listener) } }
    return job
}

/** Runs [block] on the main thread in [scope], at once when already there; failures are logged. */
fun launchUiNow(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchCatching(UI.immediate, block)

/** Runs [block] in [scope]; failures are logged. */
fun launchTask(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchCatching(EmptyCoroutineContext, block)

/** As launchCatchingAll, in [scope] with [context]; this is the owner the block works for. */
@Suppress("UnusedReceiverParameter")
fun Any.launchCatchingAllOn(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchCatchingAll(context, block)

/** The coroutine scope of this context's lifecycle (see Context.lifecycleScope). */
val Context.lifecycleCoroutineScope: LifecycleCoroutineScope get() = lifecycleScope

/**
 * Runs [block] in [scope] (this owner's lifecycle scope unless given) with [dispatcher], holding
 * this owner only weakly; any failure is logged.
 */
@JvmName("launchCatchingAllAsOwner")
fun <T : Any> T.launchCatchingAll(
    scope: CoroutineScope = lifecycleScopeOf(this),
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job {
    val asyncContext = AsyncContext(this)
    return scope.launchCatchingAll(dispatcher, { asyncContext.block() })
}

/** Runs [block] in [context]; any failure but cancellation is logged. */
fun CoroutineScope.launchCatching(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launchCatching(context, block, 6, null)

/**
 * Runs [block] in [scope] with [context], holding this owner only weakly; any failure but
 * cancellation is logged.
 */
@JvmName("launchCatchingAsOwner")
fun <T : Any> T.launchCatching(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend AsyncContext<T>.() -> Unit
): Job {
    val asyncContext = AsyncContext(this)
    return scope.launchCatching(context, { asyncContext.block() }, 6, null)
}

/** Runs [block]; any failure but cancellation is logged. */
fun CoroutineScope.launchCatching(block: suspend CoroutineScope.() -> Unit): Job =
    launchCatching(EmptyCoroutineContext, block, 6, null)

/**
 * Runs [block] in the lifecycle scope of [context] (the process scope when it has none), on the UI thread when
 * [onMain]; any failure but cancellation is logged.
 */
fun launchCatching(context: Context, onMain: Boolean, block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScopeOf(context).launchCatching(if (onMain) mainDispatcher else EmptyCoroutineContext, block)
