package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.showToastRes
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Opens the [file] in an app that can handle it, showing [errorMessageId] if that fails.
 */
internal suspend fun openFile(context: Context, file: File, excludeOwnApp: Boolean, @StringRes errorMessageId: Int) {
    try {
        val intent = createOpenIntent(context, file, excludeOwnApp)

        context.startActivity(intent)
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine still cancels instead of showing an error
        // toast.
        if (t is CancellationException)
            throw t

        Logger2.log(6, t)
        context.showToastRes(errorMessageId)
    }
}
