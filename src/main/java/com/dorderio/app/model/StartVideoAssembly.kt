/*
 * Saves a video project, serialized to JSON, together with its export options as named arguments
 * through VideoAssemblyServiceStarter.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.VideoAssemblyServiceStarter
import com.dorderio.core.util.toJson

suspend fun Context.startVideoAssembly(project: VideoProject, andShare: Boolean, assetsFolderToAddResult: Long, contextToAddResult: BrandKitContext?, useInEditorAfterUploadToBrandKit: Boolean, publishToYouTube: Boolean) {
    // A null brand kit context is stored as -1 instead of an enum ordinal, so the argument is
    // present on every save, and the folder id is passed as given.
    VideoAssemblyServiceStarter.save(
        this,
        "argProject" to project.toJson(),
        "argExportFlow" to andShare,
        "argFolderId" to assetsFolderToAddResult,
        "argBrandKitContext" to (contextToAddResult?.ordinal ?: -1),
        "argUseInEditorAfterUploadToBrandKit" to useInEditorAfterUploadToBrandKit,
        "argYouTube" to publishToYouTube
    )
}
