package com.dorderio.app.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** A folder of the user's designs, as the server lists it and as it is cached (Gson). */
@Keep
data class Folder(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") var name: String = ""
) {
    companion object {
        /** The folder open in the projects list (the top of its folder stack), 0 at the root. */
        val currentFolderId: Long
            get() = Cache.folderStacks[com.dorderio.app.DrawerItem.APP_SPECIFIC_PROJECTS.screen.toString()]?.lastOrNull()?.id ?: 0L
    }
}
