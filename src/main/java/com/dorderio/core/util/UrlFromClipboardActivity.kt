/*
 * Activity that reads the first web URL in the clipboard, found with the platform WEB_URL pattern
 * through pasteFirstClipboardMatch and the caller's "error" int extra (0 when absent). It returns
 * the match to the caller as RESULT_OK data converted by toWebUri, then finishes.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Patterns

class UrlFromClipboardActivity : Activity(), ClipboardUrlHost {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 29 the clipboard is read once the window gains focus, because the platform
        // refuses clipboard reads to apps without focus.
        if (Build.VERSION.SDK_INT < 29)
            pasteFirstClipboardMatch(Patterns.WEB_URL, intent.getIntExtra("error", 0)) {
                // With no match the activity finishes without setting a result.
                if (it != null)
                    setResult(RESULT_OK, Intent("action_get_url_from_clipboard", it.toWebUri()))

                finish()
            }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && Build.VERSION.SDK_INT >= 29)
            pasteFirstClipboardMatch(Patterns.WEB_URL, intent.getIntExtra("error", 0)) {
                if (it != null)
                    setResult(RESULT_OK, Intent("action_get_url_from_clipboard", it.toWebUri()))

                finish()
            }
    }

    companion object
}
