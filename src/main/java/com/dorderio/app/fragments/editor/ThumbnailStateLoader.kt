/*
 * Pairs the item's thumbnail file with whether that file currently exists on disk.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import java.io.File

suspend fun loadThumbnailState(item: EditorElement): Pair<File, Boolean> {
    val thumbFile = item.thumbFile

    val isThumbnailFileLoaded = thumbFile.exists()

    return Pair(thumbFile, isThumbnailFileLoaded)
}
