package com.dorderio.core.util

import java.io.File

/**
 * Deletes this file if it is in the temp folder, along with its parent directory if that is then empty.
 */
private suspend fun File.deleteIfInTempFolderSuspending(
    rootDirectory: String,
) {
    // Files outside the temp folder under rootDirectory are never deleted here.
    if (isInTempFolder(this, rootDirectory)) {
        deleteRecursively()
        // The parent is deleted only if it is a directory, and File.delete fails on a non-empty
        // directory.
        val parent = parentFile
        // Parent can be null
        if (parent?.isDirectory == true) parentFile?.delete()
    }
}
