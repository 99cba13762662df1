/*
 * Removes a project's saved record and its id from the stored id list, clears its stickers, then
 * deletes its assembly files and each part's reversed and local copies.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import java.io.File

suspend fun VideoProject.deleteProjectFiles(context: Context) {
    Prefs.remove(userPreferences, "prefsKeyVideoProjectForId_$id")
    val preferences = userPreferences
    @Suppress("UNCHECKED_CAST")
    val idsWithoutThis = Prefs.get(userPreferences, "prefsKeyVideoProjects", ProjectIdListToken()) as MutableList<String>
    idsWithoutThis.remove(id)
    Prefs.put(preferences, "prefsKeyVideoProjects", idsWithoutThis, ProjectIdListTokenCopy())

    this.stickerElements = null

    AppInfo.assemblyFileNames.values.toList().forEach { name ->
        getAssemblingFile(context, name).delete()
    }

    // Unlike deletePartFiles, no check is made for other projects still using these files.
    for (part in parts) {
        if (part.reversePath != null)
            File(part.reversePath!!).delete()

        if (part.sourceUri != null && part.sourceUri != part.path)
            File(part.path!!).delete()
    }
}
