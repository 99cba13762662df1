/*
 * Turns a completed Play services task into a Boolean result for a suspended caller. The task
 * result is handled, and the continuation resumes with true. If that fails, the failure is logged
 * and it resumes with false.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class SendEventCompletionListener(private val c: CancellableContinuation<Boolean>) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        var e: Throwable? = null

        try {
            // task.result throws when the task failed, so a failed task ends up in the catch.
            handleEventTaskResult(task.result)
            c.resume(true)
        } catch (ex: Throwable) {
            // Cancellation is rethrown rather than turned into a false result.
            if (ex is CancellationException)
                throw ex

            e = ex
            Logger2.logException(5, e)
        }

        if (e != null)
            c.resume(false)
    }
}
