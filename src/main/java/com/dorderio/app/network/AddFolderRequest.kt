/*
 * Creates a design folder for the active company on the server and turns the returned object into
 * a Folder. When that works, it also adds the folder to the cached folder list under the given key
 * and saves that list.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Folder
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.fromJsonOrNull
import org.json.JSONObject

internal suspend fun Repository.addFolderRequest(
    name: String,
    parentFolderId: Long,
    folderDataKey: String
): Folder? {
    okHttpClient.apply {
        val joParams = JSONObject().put("name", name)
        // Only nest the new folder when a parent is given
        if (parentFolderId != 0L)
            joParams.put("folder", parentFolderId)

        // The active company id fills the %s slot, so the POST goes to that company's folders
        // collection.
        val url = "brand/companies/%s/designs-folders".format(getActiveCompanyIdString())
        val response = api.send<Any?>(
            url,
            joParams.toRequestBody(),
            ServerConfig.apiHost()
        )

        // If the data field is missing, is not an object or cannot be parsed, folder is null: the
        // cache is left as it is and null is returned.
        val folder = (response.data as JSONObject?)?.toString()?.fromJsonOrNull<Folder>(FolderListTypeToken(), "")

        if (folder != null) {
            // If no list is cached under folderDataKey yet, the folder is only returned, never
            // cached or saved.
            val items = Cache.folderLists[folderDataKey] as MutableList<Folder>?

            items?.add(folder)

            if (items != null)
                cacheProjectFolders(folderDataKey, items)
        }

        return folder
    }
}
