/*
 * Forwards each SurfaceHolder callback unchanged to the wrapped callback. After surfaceCreated, it
 * also has the FixedVideoView rewrap its player's prepared listener.
 */
package com.dorderio.core.view

import android.view.SurfaceHolder

internal class SurfaceCallbackWrapper(
        private val callback: SurfaceHolder.Callback,
        private val view: FixedVideoView
) : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        callback.surfaceChanged(holder, format, width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        callback.surfaceCreated(holder)

        // This runs after the forwarded call, since that call may open the player whose listener
        // gets wrapped.
        view.wrapOnPreparedListener()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        callback.surfaceDestroyed(holder)
    }
}
