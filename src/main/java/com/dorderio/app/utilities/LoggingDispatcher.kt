package com.dorderio.app.utilities

import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.CoroutineDispatcher

/** One log write at a time, in the order they were handed in. */
val loggingDispatcher: CoroutineDispatcher = ioDispatcher.limitedParallelism(1)
