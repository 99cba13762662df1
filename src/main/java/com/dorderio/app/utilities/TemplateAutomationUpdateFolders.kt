/*
 * Returns a root-level design folder of the active company, from Cache.folders when cached,
 * otherwise by fetching the root's children, caching that list under the same key and resetting
 * the folder's cached contents.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Folder
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.snakeToTitle
import org.json.JSONArray
import java.net.HttpURLConnection

suspend fun updateFolders(folderId: Long): Folder? {
    val foldersCacheKey = "${Screen.PROJECT_FOLDERS.name.snakeToTitle()}_$activeCompanyIdString"

    // A cache hit returns at once, so the folder's cached contents are not reset on this path.
    Cache.folders[foldersCacheKey]?.find { it.id == folderId }?.let {
        return it
    }

    val url = "brand/companies/%1\$s/designs-folders/%2\$s/children".format(
        activeCompanyIdString,
        "root"
    )
    val response = Dorderio.repository.request(
        path = url,
        baseUrl = ServerConfig.serverUrl
    )

    // A parsable body is used; an empty 204 reply becomes an empty list, and any other reply gives
    // null and leaves the cached list unchanged.
    val folders = response.json?.toString()?.fromJsonOrNull<List<Folder>>() ?: run {
        if (response.code == HttpURLConnection.HTTP_NO_CONTENT)
            ArrayList<Folder>()
        else
            null
    }

    folders?.let {
        Cache.folders[foldersCacheKey] = it
    }

    // The result is null when the fetch failed or the id is not a root child, and the contents
    // entry is reset in both cases.
    val folder = folders?.find { it.id == folderId }

    // Clear the cached contents of the folder
    Cache.folders["Folder_${foldersCacheKey}_$folderId"] = ArrayList()

    return folder
}
