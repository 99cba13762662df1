/*
 * Keeps a wrapped prepared listener on the MediaPlayer held inside VideoView by reading its
 * private fields through reflection. The wrapping happens at three points: after resume, after a
 * new URI is set, and after the surface is created, the last through a SurfaceCallbackWrapper
 * added to the holder around VideoView's own mSHCallback. Each point calls wrapOnPreparedListener
 * after the superclass has run, so the player it reads is the one just set up.
 */
package com.dorderio.core.view

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.widget.VideoView
import com.dorderio.app.fragments.tour.PreparedListenerAdapter
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException

/**
 * A [VideoView] that wraps the prepared listener of its private [MediaPlayer] again whenever the surface is created,
 * the video is resumed or a new video URI is set.
 */
open class FixedVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0) : VideoView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Reads a field declared on VideoView itself from this instance. If the field cannot be found,
     * accessed or cast, the error is logged and the result is null, while a CancellationException
     * is rethrown.
     */
    private fun <T> getPrivateField(type: Class<T>, name: String) =
            try {
                val videoView = VideoView::class.java
                val field = videoView.getDeclaredField(name)
                field.isAccessible = true
                val value = field.get(this)  // extract the hidden field from this VideoView instance
                field.isAccessible = false

                type.cast(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger2.log(5, e)
                null
            }

    init {
        getPrivateField(SurfaceHolder.Callback::class.java, "mSHCallback")?.let { mSHCallback ->
            holder.addCallback(SurfaceCallbackWrapper(mSHCallback, this))
        }
    }

    companion object {
        const val ZERO = 0
    }

    fun wrapOnPreparedListener() {
        val mMediaPlayer = getPrivateField(MediaPlayer::class.java, "mMediaPlayer")
        val mPreparedListener = getPrivateField(MediaPlayer.OnPreparedListener::class.java, "mPreparedListener")

        // Both fields must be present; before a player exists there is nothing to wrap, so the
        // call does nothing.
        if (mPreparedListener != null && mMediaPlayer != null)
            mMediaPlayer.setOnPreparedListener(PreparedListenerAdapter(mPreparedListener, 1))
    }

    final override fun resume() {
        super.resume()

        wrapOnPreparedListener()
    }

    override fun setVideoURI(uri: Uri?, headers: MutableMap<String, String>?) {
        super.setVideoURI(uri, headers)

        wrapOnPreparedListener()
    }
}
