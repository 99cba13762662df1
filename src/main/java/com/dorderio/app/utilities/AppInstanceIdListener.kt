package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Receives Firebase's app instance id once analytics started: it goes into the app's log, so a
 * support log can be matched to the analytics of the same install (GUESS).
 */
internal class AppInstanceIdListener : OnCompleteListener<String?> {
    override fun onComplete(task: Task<String?>) {
        if (task.isSuccessful)
            Logger2.i("Analytics app instance id ${task.result}")
        else
            task.exception?.let { Logger2.warn("No analytics app instance id", it) }
    }
}
