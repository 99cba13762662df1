/*
 * Stores the re-uploaded PDF's path under a per-URL key if that file exists; committing the editor
 * is left to the caller.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import java.io.File
import kotlin.jvm.internal.Ref

internal fun savePdfUploadPath(reuploadedPath: Ref.ObjectRef<String>, prefsEditor: SharedPreferences.Editor, url: String) {
    if (File(reuploadedPath.element).exists())
        prefsEditor.putString("prefsKeyPdfFilePathForUrl_" + url, reuploadedPath.element)
}
