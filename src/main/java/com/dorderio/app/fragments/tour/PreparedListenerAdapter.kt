package com.dorderio.app.fragments.tour

import android.media.MediaPlayer

/**
 * Passes a player's prepared event on to [listener] (a VideoView's own), then sets the player's video scaling
 * mode to [videoScalingMode] (a MediaPlayer.VIDEO_SCALING_MODE_* value), which a prepared player has reset.
 */
class PreparedListenerAdapter(
    private val listener: MediaPlayer.OnPreparedListener,
    private val videoScalingMode: Int
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mp: MediaPlayer) {
        listener.onPrepared(mp)
        mp.setVideoScalingMode(videoScalingMode)
    }
}
