/*
 * Checks whether a thumbnail file exists, running the disk query on the IO dispatcher.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext
import java.io.File

suspend fun thumbnailFileExists(thumbFile: File) : Boolean = withContext(ioDispatcher) {
    thumbFile.exists()
}
