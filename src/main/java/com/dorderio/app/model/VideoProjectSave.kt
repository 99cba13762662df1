/*
 * Saves a video project from a coroutine. It gets the encoding extension from the helper,
 * assembles and uploads the file, then picks one of three results on the UI thread: a normal
 * saveFinish, handing a local file to saveMedia, or an upload to the brand kit.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.widget.VideoActionHelper
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.uiThread

internal suspend fun VideoProject.saveInBackground(c: AsyncContext<out Context>, contextToAddResult: BrandKitContext?, publishToYouTube: Boolean, andShare: Boolean, assetsFolderToAddResult: Long, useInEditorAfterUploadToBrandKit: Boolean) {
    val h = VideoActionHelper(contextToAddResult)
    val actionBeforeSave = h.actionBeforeSave()
    val extension = h.requestVideoEncoding(this)

    // Each `weakRef.get() ?: return` ends the whole save with no result when the reference yields
    // null, so no later step runs.
    val assembledVideoFile = assembleVideoFile(c.weakRef.get() ?: return, extension)
    val uploaded = uploadAssembledVideo(c.weakRef.get() ?: return, extension)
    // The assembled file is only usable as is when its codec is known and is neither MPEG nor HEVC
    val canUseAssembledVideo = uploaded && (actionBeforeSave == null ||
            VideoProvider.getMetadataSafe(assembledVideoFile.path, null)?.codec?.let {
                // For example, "h264" passes, while "HEVC" or an empty codec fails, and missing
                // metadata gives false. With no actionBeforeSave, only the upload result counts.
                !(it.isEmpty() || it.contains("mpeg", true) || it.contains("hevc", true))
            } ?: false)

    // This falls back to saveFinish when there is neither a brand kit nor a YouTube publish, or
    // when a multi-part project has no usable assembled file.
    if ((contextToAddResult == null && !publishToYouTube) || (!canUseAssembledVideo && !isSimpleSingleVideo))
        c.uiThread {
            saveFinish(this@saveInBackground, andShare, assetsFolderToAddResult, contextToAddResult, useInEditorAfterUploadToBrandKit, publishToYouTube)
        }
    else {
        // Without a brand kit, only YouTube publishing gets here.
        if (contextToAddResult == null) {
            val media = Media(Media.typeLocalUrl).apply {
                fileUrl = if (isSimpleSingleVideo) firstPart?.path else assembleVideoFile(c.weakRef.get() ?: return, extension).path
            }

            c.uiThread { saveMedia(media) }
        } else {
            // Getting here with an unusable assembled file means isSimpleSingleVideo held, so
            // `firstPart!!` relies on such a project having a first part.
            val localPath = if (!canUseAssembledVideo) firstPart!!.path else assembleVideoFile(c.weakRef.get() ?: return, extension).path

            c.uiThread { uploadToBrandKit(localPath, contextToAddResult, useInEditorAfterUploadToBrandKit, this@saveInBackground) }
        }
    }
}
