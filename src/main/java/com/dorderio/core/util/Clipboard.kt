/*
 * Copies text to the system clipboard and looks for a clipboard item that matches a pattern, each
 * running as a coroutine on the context's lifecycle scope. Clipboard work runs on
 * defaultDispatcher, while toasts and callbacks switch to mainDispatcher. A success path returns
 * early from the launch. Any other outcome falls through to a shared block that shows the error
 * toast and calls back with false or null.
 */
package com.dorderio.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Context.copyToClipboard(text: String, label: String?, @StringRes successMessageId: Int, @StringRes errorMessageId: Int, callback: (suspend (success: Boolean) -> Unit)? = null) {
    getLifecycleScope().launch(defaultDispatcher) {
        try {
            val clipboard = this@copyToClipboard.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(label, text)
            clipboard.setPrimaryClip(clip)
            withContext(mainDispatcher) {
                this@copyToClipboard.showToastRes(successMessageId)
                callback?.invoke(true)
            }
            // Without this return, the failure block below would also run after a successful copy.
            return@launch
        } catch (t: Throwable) {
            // Cancellation is passed on rather than logged and reported as a failed copy.
            if (t is CancellationException) throw t
            else t.log()
        }

        withContext(mainDispatcher) {
            this@copyToClipboard.showToastRes(errorMessageId)
            callback?.invoke(false)
        }
    }
}

fun Context.copyToClipboardWithSuccessMessage(text: String, @StringRes successMessageId: Int) =
    copyToClipboard(text, null, successMessageId, R.string.error)

fun copyColorToClipboard(activity: FragmentActivity, text: String) =
    activity.copyToClipboard(text, getTextResource(R.string.colors), R.string.color_copied_to_clipboard, R.string.error)

fun Context.pasteFirstClipboardMatch(pattern: Pattern, @StringRes errorMessageId: Int, callback: suspend (clipboardText: String?) -> Unit) {
    getLifecycleScope().launch(defaultDispatcher) {
        try {
            val clipboard = this@pasteFirstClipboardMatch.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Checking hasPrimaryClip first means an empty clipboard gives a null clip, which goes
            // straight to the failure block.
            val clip = if (clipboard.hasPrimaryClip()) clipboard.primaryClip else null
            if (clip != null) {
                // Items are checked in order, and matches() requires the whole text to fit the
                // pattern. With \d+, an item "12a" is skipped and "123" is returned.
                val match = (0 until clip.itemCount).asSequence()
                    .map { clip.getItemAt(it).text }
                    .firstOrNull {
                        it != null && pattern.matcher(it).matches()
                    }

                if (match != null) {
                    withContext(mainDispatcher) {
                        callback(match.toString())
                    }
                    return@launch
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            else t.log()
        }

        withContext(mainDispatcher) {
            // An id of 0 skips the toast, but the callback still receives null.
            if (errorMessageId != 0)
                this@pasteFirstClipboardMatch.showToastRes(errorMessageId)
            callback(null)
        }
    }
}
