package com.dorderio.core.util

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Blocking work: files, network, databases. */
val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/** The UI thread. */
val mainDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

val uiDispatcher: MainCoroutineDispatcher get() = Dispatchers.Main

/** CPU bound work. */
val defaultDispatcher: CoroutineDispatcher get() = Dispatchers.Default

val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.Default

val backgroundContext: CoroutineDispatcher get() = Dispatchers.Default

val cpuDispatcher: CoroutineDispatcher get() = Dispatchers.Default

val CPU: CoroutineDispatcher get() = Dispatchers.Default

val appDispatcher: CoroutineDispatcher get() = Dispatchers.Default

/** Scope of the whole process, for work that outlives any screen. */
val coroutineScope: CoroutineScope get() = ProcessLifecycleOwner.get().lifecycleScope

/** Runs the block on the IO dispatcher in the process scope; failures are logged. */
fun doIo(block: suspend CoroutineScope.() -> Unit): Job =
    coroutineScope.launchCatching(ioDispatcher, block)

/** One WebView draws or renders at a time. */
val webViewMutex = Mutex()

val webMutex = Mutex()
