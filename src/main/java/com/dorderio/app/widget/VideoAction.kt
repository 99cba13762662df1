package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.presentations.R

/**
 * What can be done with a video project from its options (VIDEO_OPTIONS); each action is offered
 * only where its [condition] holds for the project and the hosting context.
 */
enum class VideoAction(
    @StringRes override val titleId: Int,
    @DrawableRes override val iconId: Int,
    val condition: (VideoProject, Context) -> Boolean
) : RecyclerItem {
    SAVE(R.string.save, R.drawable.ic_save_24dp, VideoActionSaveCheck),
    UPLOAD_TO_MY_ASSETS(R.string.my_assets, R.drawable.ic_file_upload_24dp, UploadToMyAssetsCheck),
    UPLOAD_TO_WORKSPACE_ASSETS(R.string.workspace_assets, R.drawable.ic_file_upload_24dp, UploadToWorkspaceAssetsCheck),
    UPLOAD_TO_YOUTUBE(R.string.upload_to_youtube, R.drawable.source_youtube_small, UploadToYoutubeCheck),
    EDIT(R.string.edit, R.drawable.ic_edit_24dp, VideoActionAlwaysTrue),
    VIEW(R.string.view, R.drawable.ic_play_24dp, VideoActionAlwaysTrue),
    SHARE(R.string.share, R.drawable.ic_share_24dp, VideoActionShareCheck),
    DUPLICATE(R.string.duplicate, R.drawable.ic_content_copy_24dp, VideoActionAlwaysTrue),
    DELETE(R.string.delete, R.drawable.ic_delete_24dp, VideoActionAlwaysTrue);

    override val title: String? get() = null

    override val icon: Drawable? get() = null

    override val contentDescription: String? get() = name

    fun isAvailable(project: VideoProject, context: Context) = condition(project, context)

    /**
     * A screen that picks video projects for a purpose (a video picker): a project picked there is
     * handled by the handler's video action instead of the options.
     */
    interface VideoActionHandler {
        var pageNumber: Int

        /** The brand kit the picked videos are uploaded to; null when picking for the editor. */
        var brandKitContext: BrandKitContext?

        /** The name the handler is reported under. */
        val label: String
            get() = when {
                brandKitContext?.isCompany == true -> "Video Picker for Workspace Assets"
                brandKitContext != null -> "Video Picker for My Assets"
                else -> "Video Picker"
            }

        /** The action a picked project gets: an upload to the handler's brand kit, if it has one. */
        fun getVideoAction(): VideoAction? = brandKitContext?.let {
            if (it.isCompany) UPLOAD_TO_WORKSPACE_ASSETS else UPLOAD_TO_MY_ASSETS
        }

        /** Asks the handler to settle its video action; without a brand kit it is told so. */
        fun requestVideoAction() {
            if (brandKitContext == null)
                onBrandKitContextMissing()
        }

        /** Called when an action needs the handler's brand kit and it has none. */
        fun onBrandKitContextMissing() {}

        /** The file extension a project is assembled into for this handler; null for the project's own. */
        fun getFileExtension(item: VideoProject): String? = null
    }

    /** An activity that opens video projects and may be in the middle of an action on one. */
    interface Listener {
        fun currentAction(): VideoAction?

        fun onVideoProjectOpened()
    }
}
