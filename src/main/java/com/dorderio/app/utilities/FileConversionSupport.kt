package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.FileConversionActivity
import com.dorderio.app.FileHandlerActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.putValue
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus
import org.jetbrains.anko.intentFor
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/*
 * What the share target / file opener (FileConversionActivity) asks of utilities.
 */

/** The shared file may be read at its own (external) path: the referring app is not one whose files only its content URI reaches. */
suspend fun FileHandlerActivity.canAccessExternalFile(referrer: String?): Boolean = !usesContentUriOnly(referrer)

/**
 * Spends the user's credit on the file this screen handles ([FileConversionActivity.currentFilePath]):
 * the credit screen (AvailableCreditActivity in its PDF flow) shows the balance and what the file
 * costs, and spends it when the user agrees. [onUsed] runs once it reports the credit spent
 * ("cmdUseCreditOnItem"), [onCancel] when it closes without spending ("cmdUseCreditCancelled");
 * both name the request by the file path's hash code, as this screen's own cancel handling
 * expects (a request without a path gets an id of its own). With too few credits nothing runs.
 * GUESS: the credit screen is where the credit is spent (its "use credit" button).
 */
fun FileConversionActivity.useCredit(onCancel: (() -> Unit)? = null, onUsed: () -> Unit) {
    // The credit screen only reports a cancel for a non-zero id, so a request without a file path
    // (a shared image) gets an id of its own.
    val requestId = currentFilePath.hashCode().takeIf { it != 0 } ?: System.identityHashCode(onUsed)
    CreditRequest(requestId, onCancel, onUsed).registerWithEventBus()
    startActivity(
        intentFor<AvailableCreditActivity>(
            "argPdfFlow" to true,
            "argUrlString" to currentFilePath,
            "item" to requestId
        )
    )
}

/** A pending [useCredit]: answers the credit screen's event for [requestId] once, then stops listening. */
class CreditRequest(private val requestId: Int, private val onCancel: (() -> Unit)?, private val onUsed: () -> Unit) {
    fun onEventMainThread(event: Event) {
        if (event.value != requestId) return
        when (event.command) {
            "cmdUseCreditOnItem" -> {
                EventBus.getDefault().unregister(this)
                onUsed()
            }
            "cmdUseCreditCancelled" -> {
                EventBus.getDefault().unregister(this)
                onCancel?.invoke()
            }
        }
    }
}

/**
 * Imports the shared PDFs [files] (each local copy with the external path it came from, or null)
 * one after another as a single shared PDF is imported ([importPdf] with its path), keeping each
 * original path under "prefsKeyOriginalPathForPath_<local path>" in [prefs] as the single-file
 * flow does. False when there is nothing to import. The share screen closes once this returns, and
 * an import's checks (the user, then the credit) go on only while it lives: each file's import is
 * scheduled before the next one starts and before this returns (its progress dismissed no longer
 * closes the screen).
 */
suspend fun ToolbarActivity.importPdfs(files: Map<File, String?>, via: String, prefs: SharedPreferences): Boolean {
    if (files.isEmpty())
        return false

    Analytics.track("Import PDF", mapOf("via" to via))
    progressDialog?.setOnDismissListener(null)

    for ((file, originalPath) in files) {
        if (originalPath != null)
            prefs.putValue("prefsKeyOriginalPathForPath_${file.path}", originalPath)
        // the next one starts once this one's progress is hidden (after onSchedule), its own progress staying up
        suspendCancellableCoroutine<Unit> { scheduled -> importPdf(file.path, null, null, null) { runDelayed { scheduled.resume(Unit) } } }
    }
    return true
}
