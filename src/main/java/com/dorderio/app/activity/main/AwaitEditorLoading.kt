/*
 * Suspends, as a coroutine block, until awaitLoading returns for the given editor activity; the
 * scope argument is ignored.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.awaitLoading
import kotlinx.coroutines.CoroutineScope

class AwaitEditorLoading(private val activity: DesignEditorActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        awaitLoading(activity)
    }

}
