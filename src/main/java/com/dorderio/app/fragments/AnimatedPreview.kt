/*
 * Drives inline video previews in a RecyclerView list. The AnimatedPreview interface decides which
 * rows may autoplay, using remote config, account config and the screen's orientation. Its
 * ViewHolder inflates a VideoView over the row's cover image the first time it plays. Playback
 * starts from three places: resumeAutoPlayback scans the visible rows and calls play, bind calls
 * play or stopPlayback when a row is bound, and the play button starts manual playback.
 * pendingItems is the shared state: play adds items, stopPlayback removes them and
 * stopAutoPlayback clears it.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.CallSuper
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getFragmentColor
import com.dorderio.core.base.getLuminance
import com.dorderio.core.base.getViewAccentOrCustomColor
import com.dorderio.core.base.isDarkBackground
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.asUri
import com.dorderio.core.util.checkInternetConnection
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.view.ProgressBar
import com.dorderio.presentations.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Off when the account config disables animated previews, otherwise on if remote config or account config asks for it
private suspend fun shouldAutoPlay(): Boolean = withContext(ioDispatcher) {
    // Runs on ioDispatcher. When the config or its "animation" object is missing, the first clause
    // holds, so the result depends only on the remote config flag.
    val json = Dorderio.configRepository.fetchConfig().first
    val animation = json?.optJSONObject("animation")
    (animation != null && !animation.optBoolean("animated_preview_enabled", true)).not() && (Firebase.remoteConfig.getBoolean("auto_play_animated_previews") || (animation != null && animation.optBoolean("auto_play_previews")))
}

interface AnimatedPreview<T> : Recycler<T> {

    /**
     * Gives the wider autoplay range only to vertical lists shown on a landscape non-tablet
     * screen. For example, a horizontal carousel in landscape on a phone still gets false.
     */
    private fun isAutoPlayAllowed(): Boolean {
        fun LinearLayoutManager.orientation(): Int? {
            return orientation
        }
        fun StaggeredGridLayoutManager.orientation(): Int? {
            return orientation
        }
        // The elvis operator binds tighter than ==, so whichever layout manager matches supplies
        // the orientation. With neither kind of layout manager the value is null and does not
        // equal HORIZONTAL.
        if ((layoutManager as? LinearLayoutManager)?.orientation() ?: (layoutManager as? StaggeredGridLayoutManager)?.orientation() == RecyclerView.HORIZONTAL)
            return false

        // A ScreenFragment decides first; only when the fragment is not one is the toolbar
        // activity asked. If neither is found, the comparison with true yields false.
        return (fragment as? ScreenFragment)?.let { it.isLandscape && !it.isTablet } ?: hostActivity?.getToolbarActivity()?.let { it.isLandscape && !it.isTablet } == true
    }

    fun getVideoUrl(item: T): String?

    val pendingItems: MutableSet<T>

    fun isPlaying(item: T): Boolean

    fun onNotPlayable(item: T)

    /**
     * Returns null for positions below zero or when the list is detached. It also returns null
     * when the row is off screen, because findViewHolderForAdapterPosition only finds bound
     * holders.
     */
    fun getHolderFor(item: T): RecyclerViewHolder<T>? {
        val index = items.indexOf(item)
        val position = toAdapterPosition(index)
        @Suppress("UNCHECKED_CAST")
        return if (position >= 0 && !isDetached)
            recyclerView.findViewHolderForAdapterPosition(position) as? RecyclerViewHolder<T>
        else
            null
    }

    /**
     * Does nothing unless shouldAutoPlay passes. Items without a video URL are handed to
     * onNotPlayable instead of a holder.
     */
    fun resumeAutoPlayback() {
        lifecycleScope.launchCatching(mainDispatcher, {
            if (!shouldAutoPlay())
                return@launchCatching

            val isAutoPlayAllowed = isAutoPlayAllowed()
            // With the wider range, the data positions of every visible row are scanned; otherwise
            // only those of the completely visible rows. A start above the end scans nothing, and
            // indices past the list are skipped by elementAtOrNull.
            for (i in toDataPosition(if (isAutoPlayAllowed) firstVisiblePosition else firstCompletelyVisiblePosition)..toDataPosition(if (isAutoPlayAllowed) lastVisiblePosition else lastCompletelyVisiblePosition)) {
                items.elementAtOrNull(i)?.let { item ->
                    if (getVideoUrl(item) != null)
                        getViewHolder(item)?.play(i, item, true)
                    else
                        onNotPlayable(item)
                }
            }
        })
    }

    fun stopAutoPlayback() {
        // Iterates over a copy because stopPlayback removes each item from pendingItems while the
        // loop runs.
        pendingItems.toList().forEach {
            getViewHolder(it)?.stopPlayback(it)
        }
        // Also clears items whose holder is no longer bound, which the loop above could not stop.
        pendingItems.clear()
    }

    fun observeLayout() {
        // Runs resumeAutoPlayback from the onLaidOut callback, so the visible positions it reads
        // come from a finished layout.
        recyclerView.onLaidOut(fragment) {
            resumeAutoPlayback()
        }
    }

    fun remove() {
        // Does not rescan inline; resumeAutoPlayback is handed to runDelayed with zero delay.
        runDelayed(0L) {
            resumeAutoPlayback()
        }
    }

    /**
     * Yields null when the bound holder is not an AnimatedPreview.ViewHolder, so callers skip such
     * rows.
     */
    @Suppress("UNCHECKED_CAST")
    fun getViewHolder(item: T): ViewHolder<T>? = getHolderFor(item) as? ViewHolder<T>

    abstract class ViewHolder<T>(recycler: AnimatedPreview<T>, v: View) : RecyclerViewHolder<T>(recycler, v) {

        // Held weakly so a recycled holder does not keep the list and its fragment alive; every
        // use reads preview and stops when it is null.
        val previewRef = WeakReference<AnimatedPreview<T>>(recycler)
        val preview: AnimatedPreview<T>? get() = previewRef.get()

        // Falls back to ivLocked; the assertion throws at construction if the layout has neither
        // view.
        val coverImage: ImageView = v.findViewById(R.id.ivCover) ?: v.findViewById(R.id.ivLocked)!!
        val errorText: TextView? = v.findViewById(R.id.tvError)
        val playButton: View? = v.findViewById(R.id.bPlay)
        val contentGroup: ViewGroup = v.findViewById(R.id.vgContent)
        // These three are vars because rows without a player in their layout get one inflated in
        // play.
        var videoPlayer: View? = v.findViewById(R.id.flVideoPlayer)
        var videoView: View? = v.findViewById(R.id.vv)
        var progressBar: View? = v.findViewById(R.id.progressBar)

        init {
            // Reads dataPosition at click time and ignores the click when the list or the item is
            // gone.
            playButton?.setOnClickListener {
                val preview = preview ?: return@setOnClickListener
                val position = dataPosition
                val item = preview.items.getOrNull(position) ?: return@setOnClickListener
                preview.lifecycleScope.launch {
                    play(position, item, false)
                }
            }
        }

        // Returns true only when config allows autoplay and the holder still shows the same
        // position after the suspending config fetch.
        suspend fun shouldAutoPlay(position: Int): Boolean {
            if (preview == null || !shouldAutoPlay()) return false
            // The weak reference may have been cleared while the config was loading
            val preview = preview ?: return false

            if (!preview.isAutoPlayAllowed()) {
                val start = preview.firstCompletelyVisiblePosition
                val end = preview.lastCompletelyVisiblePosition
                // Without the wider range, only completely visible adapter positions may autoplay.
                val adapterPosition = preview.toAdapterPosition(position)
                if (start > adapterPosition || adapterPosition > end)
                    return false
            }
            // After suspending, the holder may have been rebound. For example, if it was asked for
            // position 3 but now shows 7, this yields false.
            return position == dataPosition
        }

        // When automatic is true and the item is already playing, nothing happens; a manual call
        // restarts it.
        suspend fun play(position: Int, item: T, automatic: Boolean) {
            val preview = preview ?: return
            // Registers the item asynchronously. When others are pending and autoplay is off, they
            // are stopped first, so manual playback keeps one item at a time.
            if (!preview.isPlaying(item)) {
                recycler?.lifecycleScope?.launch {
                    preview.run {
                        if (pendingItems.isEmpty()) {
                            pendingItems += item
                            return@launch
                        }

                        if (!shouldAutoPlay())
                            stopAutoPlayback()
                        pendingItems += item
                    }
                }
            } else if (automatic) {
                return
            }

            playButton?.visibility = View.GONE
            errorText?.visibility = View.GONE
            coverImage.visibility = View.VISIBLE

            // Inflated with the root view only for layout params and not attached. It is inserted
            // just after the cover, so it draws above it.
            if (videoView == null) {
                val ctx = itemView.context
                // If the cover is not a direct child, this is -1 and the player goes in at index
                // 0.
                val contentIndex = contentGroup.indexOfChild(coverImage)
                val videoPlayer = LayoutInflater.from(ctx).inflate(R.layout.animated_preview, itemView.rootView as? ViewGroup, false).also { videoPlayer ->
                    if (contentGroup is RelativeLayout) {
                        // In a RelativeLayout, the four alignment rules make the player cover
                        // exactly the bounds of ivCover.
                        val params = RelativeLayout.LayoutParams(videoPlayer.layoutParams)
                        params.addRule(RelativeLayout.ALIGN_TOP, R.id.ivCover)
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.ivCover)
                        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ivCover)
                        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivCover)
                        videoPlayer.layoutParams = params
                    }
                }
                this.videoPlayer = videoPlayer
                videoView = videoPlayer.findViewById(R.id.vv)
                progressBar = videoPlayer.findViewById(R.id.progressBar)

                // Keep the progress bar visible when its colour is too close to black on a light background
                if (!videoPlayer.context.isDarkBackground) {
                    val accent = getViewAccentOrCustomColor(videoPlayer)
                    val accentLuminance = getLuminance(accent)
                    val blackLuminance = getLuminance(Color.BLACK)
                    // For example, if the accent is 0.15 above black's luminance, the bar is
                    // switched to white.
                    if (abs(accentLuminance - blackLuminance) < 0.2)
                        (progressBar as? ProgressBar)?.setColor(Color.WHITE)
                }

                contentGroup.addView(videoPlayer, contentIndex + 1)
            } else {
                videoPlayer?.visibility = View.VISIBLE
            }

            // The spinner shows only for manual starts; autoplay loads silently behind the cover.
            progressBar?.isVisible = !automatic
            // Kept transparent until the first frame renders, so the cover stays visible while the
            // video buffers.
            videoView?.alpha = 0f

            // Acts only if the holder still shows this position.
            val onError = {
                if (position == dataPosition) {
                    progressBar?.visibility = View.GONE
                    // Only manual starts report errors. The message depends on connectivity and
                    // goes to errorText if the row has one, otherwise to a snackbar.
                    if (!automatic)
                        checkInternetConnection(recycler?.hostActivity) { isConnected ->
                            val textRes = if (isConnected)
                                R.string.unable_open_file
                            else
                                R.string.please_check_your_connection
                            if (errorText != null) {
                                errorText.setText(textRes)
                                coverImage.visibility = View.INVISIBLE
                            } else {
                                (recycler?.fragment as? ScreenFragment)?.let { it.showSnackbarRes(textRes, 0, it.getFragmentColor(R.color.error), android.R.string.ok) } ?:
                                recycler?.toolbarActivity?.let { it.showSnackbarRes(textRes, 0, getColorRes(R.color.error, it), android.R.string.ok) }
                            }
                            errorText?.visibility = View.VISIBLE
                        }
                    // Runs for automatic starts too, so the play button is restored after a failed
                    // autoplay.
                    stopPlayback(item)
                }
            }

            val videoView = videoView as? VideoView
            videoView?.apply {
                // Stops any earlier playback on this reused VideoView before the new URI is set.
                stopPlayback()
                // A holder rebound while the video was preparing does not start it; otherwise the
                // preview loops.
                setOnPreparedListener { mp ->
                    if (position == dataPosition) {
                        mp.isLooping = true
                        mp.setOnInfoListener { _, what, _ ->
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                progressBar?.visibility = View.GONE
                                alpha = 1f
                            }

                            // Returning false leaves the info event unconsumed.
                            false
                        }
                        start()
                    }
                }

                // Returning true marks the error as handled, so VideoView shows no default error
                // dialog.
                setOnErrorListener { mp, what, extra ->
                    onError()
                    true
                }

                val videoUri = this@ViewHolder.preview?.getVideoUrl(item)?.asUri()
                setVideoURI(videoUri)
            }
        }

        // Hides and stops the player at once. The play button's visibility is set later, in a
        // coroutine that reads config.
        fun stopPlayback(item: T) {
            preview?.let { preview ->
                preview.pendingItems -= item
                // With a video URL and autoplay off, the button shows unless
                // "animated_preview_enabled" is false. With autoplay on, or with no URL, it stays
                // hidden.
                preview.lifecycleScope.launch {
                    val playButton = playButton ?: return@launch

                    if (preview.getVideoUrl(item) != null) {
                        if (!shouldAutoPlay()) {
                            val animation = Dorderio.configRepository.fetchConfig().first?.optJSONObject("animation")
                            playButton.isVisible = animation == null || animation.optBoolean("animated_preview_enabled", true)
                        } else {
                            playButton.isVisible = false
                        }
                    } else {
                        playButton.isVisible = false
                    }
                }
            }

            videoPlayer?.visibility = View.GONE
            (videoView as? VideoView)?.stopPlayback()
        }

        // Subclasses must call super so playback state follows each rebind.
        @CallSuper
        override fun bind(position: Int, item: T) {
            val preview = preview
            if (preview?.getVideoUrl(item) != null) {
                preview.lifecycleScope.launchCatching(mainDispatcher, {
                    if (shouldAutoPlay(position)) {
                        // Dropped before play, which re-adds the item when isPlaying reports it is
                        // not playing.
                        preview.pendingItems -= item
                        play(position, item, true)
                    } else {
                        stopPlayback(item)
                    }
                })
            } else {
                stopPlayback(item)
            }
        }
    }
}
