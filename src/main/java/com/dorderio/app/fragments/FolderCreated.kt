/*
 * Handles the create-folder response by parsing its JSON into a Folder. The folder is appended to
 * the cached folder list whose key is built from the active company and, when it is nonzero, the
 * parent folder id. That list is then re-cached and a folder-update event is posted. A missing
 * body or failed parse shows a network error instead, and the main spinner is hidden either way.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.snakeToTitle

/**
 * @param dataKeyOld the data key on create
 * @receiver UserProjects the fragment instance that initiated the request
 */
internal fun UserProjects.handleFolderCreated(
    response: ApiResponse<*>,
    folderId: Long,
    dataKeyOld: String
) {
    // A null json gives a null folder, which leads to the error branch below.
    response.json?.let { json ->
        json.toString().fromJsonOrNull<Folder>(FolderTypeToken(), "")
    }
    .let { folder ->
        if (folder != null) {
            // For example, folderId 42 gives "Folder_<title>_<company>_42" and folderId 0 gives
            // "<title>_<company>", where <title> is PROJECT_FOLDERS after snakeToTitle.
            val listType =
                if (folderId != 0L)
                    "Folder_${Screen.PROJECT_FOLDERS.name.snakeToTitle()}_${activeCompanyIdString}_$folderId"
                else
                    "${Screen.PROJECT_FOLDERS.name.snakeToTitle()}_$activeCompanyIdString"

            // If no list is cached under this key, the folder is neither stored nor re-cached, but
            // the event is still posted.
            val currList = Cache.folderLists[listType] as MutableList<Folder>?
            currList?.add(folder)

            currList?.let { cacheProjectFolders(listType, it) }

            // The folder rides on the event only when the screen still shows the data key that was
            // active when the request was made.
            Event("cmdUpdateProjectFolders", null, hashCode(), null,
                if (dataKeyOld == currentDataKey) folder else null).postDelayed(0L)
        } else
            showNetworkError()
    }

    setMainProgressVisibility(View.GONE)
}
