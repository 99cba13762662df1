package com.dorderio.app.fragments.editor

import android.media.MediaPlayer
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.editor.releaseDeviceVideo
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.MediaPermissions
import com.dorderio.core.util.isPermissionDenied
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Device video picker; the selected video plays inline in its row.
 */
class DeviceVideoPicker : DevicePlayableMediaPicker() {

    override val screen = Screen.DEVICE_VIDEO_PICKER
    override val emptyMessageRes = R.string.you_dont_seem_to_have_any_videos_on_your_device
    override val permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos
    override val storagePermission = MediaPermissions.videoPermission

    /** A video to play once its row is bound at its position. */
    var pendingPlayMedia: Media? = null
    /** A video to select once its row is bound at its position. */
    var pendingSelectMedia: Media? = null

    override fun getItemLayoutId(viewType: Int): Int =
        when (viewType) {
            -1, -2 -> super.getItemLayoutId(viewType)
            1 -> R.layout.item_video_playing
            else -> R.layout.item_video
        }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<Media> =
        when (viewType) {
            -1, -2 -> super.createViewHolder(viewType, v)
            1 -> PlayingVideoViewHolder(v)
            else -> VideoViewHolder(v)
        }

    /**
     * A row is playable when it holds a video view; strictly, only while that video is playing.
     */
    override fun isPlayable(view: View, strict: Boolean): Boolean {
        val videoView = view.findViewById<VideoView>(R.id.vv) ?: return false

        return !strict || videoView.isPlaying
    }

    /**
     * Plays the media at position the way the row's play button does: any current selection is
     * cleared first, so only one video plays.
     */
    fun playItem(media: Media, itemView: View, position: Int) {
        if (selectedMedia != null)
            clearSelection(false)

        selectItem(position, media)
    }

    /**
     * The size of a video shown in one grid column, keeping the video's aspect ratio; margin is
     * left free on each side.
     */
    fun fitSize(size: Size, margin: Int): Size {
        val columnWidth = recyclerView.width / spanCount - 2 * margin

        if (size.currentWidth <= 0f || size.currentHeight <= 0f || columnWidth <= 0)
            return Size(0, 0)

        return Size(columnWidth.toFloat(), columnWidth * size.currentHeight / size.currentWidth)
    }

    inner class VideoViewHolder(v: View) : PlayableMediaViewHolder(v) {
        val thumbnail: ImageView = v.findViewById(R.id.ivImage)
        val playBadge: View = v.findViewById(R.id.bPlay)

        override fun bind(position: Int, item: Media) {
            VideoThumbnailAction(this, this@DeviceVideoPicker, item).invoke()

            lifecycleScope.launch { bindChanged(position, item) }
        }
    }

    inner class PlayingVideoViewHolder(v: View) : ProgressMediaViewHolder(v) {
        val videoView: VideoView = v.findViewById(R.id.vv)

        init {
            videoView.setMediaController(MediaController(v.context))
        }

        override fun updatePlayState() {
            videoView.stopPlayback()
        }

        override fun bind(position: Int, item: Media) {
            progressBar.visibility = View.VISIBLE

            PlayingVideoBindAction(this@DeviceVideoPicker, item, this, position).invoke()
        }
    }

    override fun queryItems(activity: FragmentActivity): List<Media>? {
        val items = ArrayList<Media>()

        // Null, not an empty list, signals denied access, so the permission message is kept.
        if (isPermissionDenied(activity, storagePermission))
            return null

        val mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_MODIFIED
        )

        activity.contentResolver.query(mediaUri, projection, null, null, MediaStore.Video.Media._ID)?.use { cur ->
            while (cur.moveToNext()) {
                try {
                    val path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)).orEmpty()

                    val media = Media(Media.typeAsset).apply {
                        assetId = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID)).toString()
                        epochDate = (cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L)
                            .takeIf { it > 0L } ?: System.currentTimeMillis()
                        mediaId = path
                        url = path
                        fileUrl = path
                    }

                    // Newest ids first
                    if (media !in items)
                        items.add(0, media)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                }
            }

            logDebug("video files fetched: ${items.size}")
        }

        // Each video's size and rotation are read from its file
        val waiting = Ref.IntRef().apply { element = items.size }
        items.forEach { releaseDeviceVideo(it, waiting) }

        return items
    }
}

/**
 * Starts the row's video once prepared, if the row still shows that selected media.
 */
internal class VideoPreparedListener(
    private val position: Int,
    private val holder: DeviceVideoPicker.PlayingVideoViewHolder,
    private val item: Media
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (position != holder.dataPosition)
            return

        setVisibilityWithTint(View.GONE, holder.progressBar)
        holder.videoView.start()
    }
}

/**
 * Reports a video that failed to play as a playback error of its row; the error counts as handled.
 */
internal class VideoErrorListener(
    private val position: Int,
    private val holder: DeviceVideoPicker.PlayingVideoViewHolder,
    private val item: Media
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        holder.onPlaybackError(position, item)
        return true
    }
}
