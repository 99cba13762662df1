/*
 * Turns a link into a YouTube media item and returns null on success, or an error string resource
 * id when no video id can be read from the link.
 */
package com.dorderio.app.utilities

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.presentations.R

class YouTubeLinkListener(
    private val andDo: Task<Media>?,
    private val brandKitContext: BrandKitContext,
    private val flow: MediaPickingFlow? = null
) : ((String) -> Int?) {
    override fun invoke(link: String): Int? {
        val videoId = link.youTubeVideoId
        return if (videoId != null) {
            val media = Media(Media.typeYouTubeVideo)
            media.url = link
            media.thumbUrl = "https://img.youtube.com/vi/${videoId}/mqdefault.jpg"
            // The same video id serves as both the asset id and the media id.
            media.assetId = videoId
            media.mediaId = videoId
            // The selection event is posted only when andDo?.invoke yields null, which includes
            // the case where andDo is null.
            if (andDo?.invoke(media) == null)
                Event("cmdMediaSelected", brandKitContext = brandKitContext, media = media, flow = flow).postDelayed(0L)
            null
        } else {
            R.string.not_a_valid_youtube_video_link
        }
    }
}
