package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * The business upgrade screen's touch listener. Action 1 (its only use, on the payment method spinner):
 * the spinner opens on touch-up only, while the screen is not finishing, and the touch is always
 * consumed - as the personal upgrade screen does with its payment spinner. GUESS: no other action is used.
 */
class TermsToggleListener(private val activity: UpgradeBusinessActivity, private val action: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (action == 1 && event.action == MotionEvent.ACTION_UP && !activity.isFinishing)
            v.performClick()
        return true
    }
}
