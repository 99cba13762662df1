package com.dorderio.core.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.l0_2

internal suspend fun CoroutineScope.asyncAllBlocks(vararg blocks: suspend () -> Any?): List<Throwable> = blocks.toList().map { block ->
    async(l0_2.b_4) { runAsyncBlock(block) }
}.awaitAll().filterNotNull()
