package com.dorderio.core.util

import java.lang.ref.WeakReference

/**
 * What a background block knows of its owner: a weak reference, so the block doesn't keep a
 * screen alive. uiThread runs code with the owner on the main thread while it still exists.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>) {
    constructor(owner: T) : this(WeakReference(owner))
}

/** Runs [f] with the owner on the main thread, unless the owner is gone by then. */
suspend fun <T> AsyncContext<T>.onMain(f: (T) -> Unit) {
    kotlinx.coroutines.withContext(mainDispatcher) { weakRef.get()?.let(f) }
}
