/*
 * Resolves a file from an intent for a fragment. It launches in the fragment's lifecycle scope,
 * reads the URI, wraps the optional fragment-level listeners as Context-receiver lambdas and runs
 * the activity-level fileFrom on ioDispatcher. The callback then receives the file together with
 * any document name reported along the way. Failures thrown by the callback are logged rather than
 * propagated.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import com.dorderio.core.R.string as StringRes2

fun Fragment.fileFrom(
    intent: Intent?,
    tempContentUriFolder: File,
    useContentUriOnly: Boolean = false,
    overwriteExistingFile: Boolean = false,
    onDocumentNameFound: ((fragment: Any, name: String?) -> Unit)? = null,
    onExtensionFound: ((fragment: Any, ext: String?) -> Unit)? = null,
    downloadFolder: File,
    onHeavyProcessing: ((fragment: Any, call: Call) -> Unit)? = null,
    callback: (fragment: Any, file: File?, name: String?) -> Unit
) {
    lifecycleScope.launch {
        // Stops without ever calling the callback when the fragment has no activity.
        val activity = this@fileFrom.activity ?: return@launch

        val uri = getUriFromIntent(intent)
        var documentName: String? = null
        // Always built, even without a listener, because it also records the name that is later
        // passed to the callback.
        val documentNameFound: (Context.(String) -> Unit)? =
            { name -> documentName = name; onDocumentNameFound?.invoke(this@fileFrom, name) }
        val extensionFound: (Context.(String) -> Unit)? =
            if (onExtensionFound == null) null else { ext -> onExtensionFound(this@fileFrom, ext) }
        val heavyProcessing: (Context.(Call) -> Unit)? =
            if (onHeavyProcessing == null) null else { call -> onHeavyProcessing(this@fileFrom, call) }

        // The second value of the returned pair is discarded.
        val (file, _) = withContext(ioDispatcher) {
            activity.fileFrom(uri, heavyProcessing, extensionFound, useContentUriOnly, downloadFolder, tempContentUriFolder, documentNameFound, overwriteExistingFile, intent)
        }

        val error = try {
            callback(this@fileFrom, file, documentName)
            null
        } catch (t: Throwable) {
            // Cancellation is rethrown so the lifecycle scope can end the coroutine; only other
            // failures are logged.
            if (t is CancellationException)
                throw t

            Logger2.logException(6, t)
            t
        }

        // A failing callback is reported to the user and then called again without a result
        if (error != null) {
            this@fileFrom.toast(StringRes2.terrible_failure)
            callback(this@fileFrom, null, null)
        }
    }
}
