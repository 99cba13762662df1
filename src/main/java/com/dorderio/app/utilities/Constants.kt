package com.dorderio.app.utilities

import android.webkit.MimeTypeMap

/** Shared keys and lookups of the app. */
object Constants {

    /** Screen argument: the id of the folder to open. */
    const val ARG_FOLDER_ID = "argFolderId"

    /** Screen argument: the folder to open. */
    const val ARG_FOLDER = "argFolder"

    /** Members a workspace plan includes besides its owner (see [SkuLists.includedSeats]). */
    val includedMemberCount: Int get() = SkuLists.includedSeats()

    /** MIME types by lower-case file extension, as the system knows them (null when unknown). */
    object mimeTypes {
        operator fun get(extension: String): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
}
