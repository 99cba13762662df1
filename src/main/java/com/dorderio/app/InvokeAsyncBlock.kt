/*
 * Invokes the suspending no-argument block directly in the caller's coroutine and returns its Unit
 * result.
 */
package com.dorderio.app

internal suspend fun (suspend () -> Unit).invokeAsyncBlock() = invoke()
