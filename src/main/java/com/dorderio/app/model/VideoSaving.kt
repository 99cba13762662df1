package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.toJson
import com.dorderio.dynamic.VideoAssemblyService
import org.jetbrains.anko.intentFor

/**
 * Hands [project] to the video assembly service, which renders it into its assembled file and then
 * saves it to the device, shares it ([share]), adds it to the brand kit of [brandKitContext] in
 * [folderId], or publishes it to YouTube ([publishToYouTube]); [replace] overwrites an earlier
 * assembled file of the project, [silent] saves without notices. The job's extras are the ones the
 * video jobs use ("argProject" as the project's JSON, "argExportFlow", "argFolderId",
 * "argBrandKitContext" as an ordinal or -1, "argYouTube"). Nothing happens once the owner is gone.
 * A video whose assembled file already has its latest changes goes to the brand kit as that file,
 * without assembling it again ([startUploadService]; GUESS: the condition, as Share reuses the file).
 * A single untouched video ([VideoProject.canUseOriginalVideo]) goes to the brand kit or to YouTube
 * as its own file, without assembly.
 */
suspend fun AsyncContext<out Context>.saveVideo(
    project: VideoProject,
    share: Boolean,
    brandKitContext: BrandKitContext?,
    folderId: Long,
    replace: Boolean,
    silent: Boolean,
    publishToYouTube: Boolean
) {
    val context = weakRef.get() ?: return

    if (brandKitContext != null && project.assembledVideoFileIsUpToDateWithChanges(context, project.assembledFileExtension)) {
        context.startUploadService(project.assembledVideoFile(context).path, brandKitContext, false, project)
        return
    }

    if ((brandKitContext != null || publishToYouTube) && project.canUseOriginalVideo()) {
        if (brandKitContext != null)
            context.startUploadService(project.firstPart?.path, brandKitContext, false, project)
        else
            context.postPublishToYouTubeEvent(Media(Media.typeLocalUrl).apply { fileUrl = project.firstPart?.path })
        return
    }

    context.startServiceSafely(
        context.intentFor<VideoAssemblyService>(
            "argProject" to project.toJson(),
            "argExportFlow" to share,
            "argFolderId" to folderId,
            "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
            "argUseInEditorAfterUploadToBrandKit" to false,
            "argYouTube" to publishToYouTube,
            "argReplace" to replace,
            "argSilent" to silent
        ).setData(null)
    )
}
