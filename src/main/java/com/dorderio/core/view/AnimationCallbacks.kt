package com.dorderio.core.view

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import java.lang.ref.WeakReference

/**
 * Keeps an indeterminate progress animation going: when it ends it starts again, for as long as
 * its view still exists and is shown. The view is held weakly (see
 * AnimatedVectorProgressBar.registerCallbacks).
 */
private fun restartWhileShown(viewRef: WeakReference<View>, drawable: Drawable?) {
    val view = viewRef.get() ?: return
    val animatable = drawable as? Animatable ?: return
    // Posted, so the animation is not restarted from inside its own end callback.
    view.post {
        if (view.isShown && !animatable.isRunning)
            animatable.start()
    }
}

/** The callback for an AnimatedVectorDrawableCompat. */
class CompatAnimationCallback(private val viewRef: WeakReference<View>) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) = restartWhileShown(viewRef, drawable)
}

/** The callback for any other animatable drawable. */
class DrawableAnimationCallback(private val viewRef: WeakReference<View>) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) = restartWhileShown(viewRef, drawable)
}
