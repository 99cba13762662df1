/*
 * Returns whether a local PDF file exists, paired with a Project built for it.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.core.base.setLong
import java.io.File

private fun loadProjectForFile(
    userPrefs: SharedPreferences,
    pdfFile: File,
    folderId: Long?,
    originalPath: String?
): Pair<Boolean, Project?> {
    val urlForPath = userPrefs.getString("prefsKeyUrlForPath_${pdfFile.path}")
    // A nonzero folder id is stored for the path; null or 0 leaves any stored value as it is.
    folderId?.takeIf { it != 0L }?.let {
        userPrefs.setLong("prefsKeyPdfFolderIdForPath_${pdfFile.path}", it)
    }
    val rawPdfFileExists = pdfFile.exists()

    // A stored URL for the path selects createFromUrl; otherwise the project is built from the
    // file's name and path.
    return rawPdfFileExists to when {
        urlForPath.isNotEmpty() -> Project.createFromUrl(
            urlForPath,
            userPrefs,
            folderId = folderId,
            originalPath = originalPath ?: ""
        )
        else -> Project.createFromNameAndEncodedId(pdfFile.path, userPrefs, pdfFile.name, pdfFile.path, originalPath ?: "", folderId)
    }
}
