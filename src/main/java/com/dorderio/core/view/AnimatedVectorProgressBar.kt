/*
 * ProgressBar whose constructors each replace the indeterminate drawable with an untinted animated
 * vector built from Config.progressDrawableRes. The same step attaches animation callbacks that
 * reference the view only weakly. The companion helpers take a plain platform ProgressBar, so
 * other progress views can share the same drawable setup.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dorderio.core.base.Config
import com.dorderio.core.util.Logger2
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

open class AnimatedVectorProgressBar : ProgressBar {

    companion object {
        fun applyIndeterminateDrawable(view: android.widget.ProgressBar, context: Context?) {
            // With a null context no drawable can be built, so callbacks are only attached to the
            // current indeterminate drawable, if there is one.
            if (context != null) {
                // A resource id of 0, or a drawable that cannot be created, leaves the view
                // unchanged.
                Config.progressDrawableRes.takeIf { it != 0 }?.let { AnimatedVectorDrawableCompat.create(context, it) }?.let {
                    view.setIndeterminateDrawable(it)
                    view.indeterminateTintList = null

                    registerCallbacks(view, it)
                }
            } else
                view.indeterminateDrawable?.let { registerCallbacks(view, it) }
        }

        /** Registers animation callbacks that hold the view weakly; returns the drawable if it is animatable */
        fun registerCallbacks(view: View, drawable: Drawable): Animatable? =
                (drawable as? Animatable)?.also {
                    try {
                        // The drawable keeps its callbacks, so a weak reference stops it from
                        // holding the view in memory.
                        val ref = WeakReference(view)
                        (drawable as? AnimatedVectorDrawableCompat)?.registerAnimationCallback(CompatAnimationCallback(ref))
                                ?: AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, DrawableAnimationCallback(ref))
                    } catch (e: Throwable) {
                        // Cancellation is rethrown; any other failure is logged at level 6 and
                        // ignored, and the drawable is still returned.
                        if (e is CancellationException)
                            throw e
                        else
                            Logger2.log(6, e)
                    }
                }
    }

    constructor(context: Context) : super(context) {
        applyIndeterminateDrawable(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyIndeterminateDrawable(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyIndeterminateDrawable(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        applyIndeterminateDrawable(this, context)
    }

}
