/*
 * Gesture listener that reports every double tap as handled, so the detector consumes it.
 */
package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent

class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {
  override fun onDoubleTap(e: MotionEvent) = true
}
