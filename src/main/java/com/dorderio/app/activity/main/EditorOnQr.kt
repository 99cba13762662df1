/*
 * Switches the editor to the QR code screen. It clears the pull-out state and the picker, turns on
 * the fullscreen overlay and hides the toolbar. It then makes the QR container visible before
 * showing the screen inside it.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.FrameLayout
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.presentations.R

object EditorOnQr : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        it.resetPulloutState()
        it.hidePullOutPicker()
        it.setFullscreenOverlay(true)
        it.setToolbarVisible(false)
        (it.findCachedViewById(ViewIds.qrCodeContainer) as FrameLayout).visibility = View.VISIBLE
        it.showScreen(Screen.QR_CODE, R.id.qrCodeContainer)
    }
}
