package com.dorderio.app.activity.main

import android.content.Intent
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isVideoOrSompFlavor
import com.dorderio.app.utilities.openInPlayStore
import com.dorderio.app.utilities.redirectToApp
import com.dorderio.app.utilities.replaceYouTubeVideo
import com.dorderio.app.utilities.selectBrandKit
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R

/**
 * Routes a picked video to one of five paths, checked in order: video project, YouTube
 * replacement, brand kit choice, direct upload, or a redirect for GIFs.
 */
suspend fun DesignEditorActivity.proceedWithVideo(uriString: String?, replacingYouTubeVideo: Boolean, isGif: Boolean, video: Media) {
    if (uriString == null)
        return showMissingFileToast()

    // Replacing a YouTube video needs the YouTube app, so without it the user is sent to its store
    // page and nothing else runs.
    if (replacingYouTubeVideo && !App.YOUTUBE.isInstalled(this))
        return openInPlayStore(App.YOUTUBE.packageName())

    // A YouTube video is only replaced through a video project when the new one is local or an asset
    if (isVideoOrSompFlavor() && (!replacingYouTubeVideo || isGif || video.type == Media.typeLocalUrl || video.type == Media.typeAsset)) {
        // The progress dialog is hidden in both the done and failed callbacks, so each outcome of
        // createFrom must call one of them.
        showProgressDialog(R.string.processing)
        VideoProject.createFrom(
            this,
            uriString,
            isSlideShow = false,
            isGif = isGif,
            assetName = video.assetName,
            done = {
                dismissProgressDialog()
            },
            failed = {
                dismissProgressDialog()
                if (!replacingYouTubeVideo) showMissingFileToast()
            }
        )
    } else if (!isGif && replacingYouTubeVideo) {
        // Reached only for non-GIF YouTube replacements whose media is neither local nor an asset,
        // or when the flavor check fails.
        replaceYouTubeVideo(video)
    } else if (!isGif && isInCompanyFlow() && hasPermission("assets_manage")) {
        // Company users who may manage assets choose a brand kit (theirs or the workspace's) before upload instead of
        // uploading straight to their own assets.
        selectBrandKit(true, BrandKitContext.defaultForEditor(), VideoUploadStarter(this, uriString))
    } else if (!isGif) {
        // Without brand kit rights the video is uploaded as a user asset and placed in the editor
        // afterwards, skipping video assembly.
        Intent(this, VideoUploadService::class.java).apply {
            putExtra("item", uriString)
            putExtra("argBrandKitContext", BrandKitContext.EDITOR_USER_ASSETS.ordinal)
            putExtra("argUseInEditorAfterUploadToBrandKit", true)
            putExtra("argVideoAssemblySkipped", true)
            setData(null)
            startServiceSafely(this)
        }
    } else {
        // GIFs are only handled by redirecting to another installed app; with neither installed, a
        // dialog explains GIF export instead.
        if (!App.DORDERIO.isInstalled(this)) {
            if (!App.DORDERIO_PRO.isInstalled(this)) {
                alertCompat(R.string.save_gifs_and_export_videos_as_gif, null, GifEditingUpsellDialog(this)).showSafely()
                return
            }
        }

        // The redirect is skipped silently when no activity can be resolved.
        getActivity()?.let { activity ->
            val requiredTier = if (App.DORDERIO_PRO.isInstalled(this)) App.DORDERIO_PRO else App.DORDERIO
            val flow = RedirectTarget.ADD_VIDEO.nameLowercase
            // Example: a lowercase flow name "add_video" gives "add_video?type=ADD_EXTRA".
            val analyticsEntryPoint = "${flow}?type=ADD_EXTRA"
            activity.redirectToApp(requiredTier, analyticsEntryPoint)
        }
    }
}
