/*
 * Runs an EnterAction when the stored flag is set, and shows EditorWebViewer unless the redirect
 * path begins with /editor/.
 */
package com.dorderio.app

import android.content.Context
import android.net.Uri
import com.dorderio.app.utilities.USER_PREFS
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.postDelayed

fun SignIn.continueEnter(redirectUri: Uri?, appContext: Context) {
    if (USER_PREFS.getBoolean("prefsKeyTransferDetails")) {
        postDelayed(0L) {
            EnterAction(appContext)()
        }
    }

    // redirectUri takes precedence over the intent's data; if both are null, the path is null and
    // the viewer is shown.
    val path = (redirectUri ?: hostActivity.intent.data)?.path
    if (path == null || !path.startsWith("/editor/"))
        EditorWebViewer.show(appContext)
}
