/*
 * Starts VideoUploadService for a file path, passing the brand kit context ordinal and marking
 * video assembly as skipped.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.VideoUploadService
import com.dorderio.core.util.startServiceSafely
import org.jetbrains.anko.intentFor

suspend fun Context.startUploadService(path: String?, contextToAddResult: BrandKitContext, useInEditorAfterUploadToBrandKit: Boolean, project: VideoProject) {
    // The folder id argument is the project's timestamp in milliseconds, and setData(null) leaves
    // the intent with no data URI.
    startServiceSafely(intentFor<VideoUploadService>(
        "item" to path,
        "argBrandKitContext" to contextToAddResult.ordinal,
        "argUseInEditorAfterUploadToBrandKit" to useInEditorAfterUploadToBrandKit,
        "argFolderId" to project.timestampMs,
        "argVideoAssemblySkipped" to true
    ).setData(null))
}
