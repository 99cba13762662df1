package com.dorderio.app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the app's repositories and services run on, handed to them by injection so
 * that one place decides which thread pool does what.
 */
class CoroutineDispatchers(
    val main: CoroutineDispatcher = Dispatchers.Main,
    val io: CoroutineDispatcher = Dispatchers.IO,
    val default: CoroutineDispatcher = Dispatchers.Default,
) {
    /** Parsing and other CPU work off the main thread. */
    val background: CoroutineDispatcher get() = default
    val computation: CoroutineDispatcher get() = default
}
