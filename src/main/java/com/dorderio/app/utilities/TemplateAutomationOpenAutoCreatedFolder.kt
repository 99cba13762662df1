/*
 * Redirects to OPEN_FOLDER with target "id:name" and source "auto_create".
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Folder

internal fun openAutoCreatedFolder(context: Context, folderId: Long, folder: Folder) {
    RedirectTarget.OPEN_FOLDER.go(context, "$folderId:${folder.name}", "auto_create")
}
