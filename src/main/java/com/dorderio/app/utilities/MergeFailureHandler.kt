package com.dorderio.app.utilities

import com.dorderio.core.util.launchOnMain
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Reports a failed merge to the callback with a null file.
 */
internal class MergeFailureHandler(val scope: CoroutineScope, private val callback: suspend (File?) -> Unit): (Throwable?) -> Unit {

    override fun invoke(p1: Throwable?) {
        // A null throwable means normal completion, so the callback is not called again.
        if (p1 != null) {
            scope.launchOnMain {
                mergeFailureSuspend(callback)
            }
        }
    }
}
