/*
 * Runs every block concurrently on Dispatchers.Default, waits for all of them, and returns only
 * the throwables from blocks that failed.
 */
package com.dorderio.core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.Dispatchers

internal suspend fun CoroutineScope.asyncAllBlocks(vararg blocks: suspend () -> Any?): List<Throwable> = blocks.toList().map { block ->
    async(Dispatchers.Default) { runAsyncBlock(block) }
}.awaitAll().filterNotNull()
