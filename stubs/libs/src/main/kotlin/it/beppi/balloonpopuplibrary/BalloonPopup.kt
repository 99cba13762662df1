// Stands in for BalloonPopup (it.beppi.balloonpopuplibrary.BalloonPopup): a small popup ("balloon") shown
// next to an anchor view, holding a given layout, built through BalloonPopup.Builder. Written from the
// app's calls: the shapes, gravities and animations here are the ones the app uses.
package it.beppi.balloonpopuplibrary

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow

class BalloonPopup private constructor(
    private val anchor: View?,
    private val content: View,
    private val gravity: BalloonGravity,
    private val dismissOnTap: Boolean,
    private val fitToScreen: Boolean,
    private val animation: BalloonAnimation,
    private val timeToLive: Int
) {
    /** Where the balloon sits against its anchor. */
    enum class BalloonGravity {
        /** Above the anchor, at the left edge of the screen. */
        alltop_allleft,

        /** Above the anchor, centred on it. */
        alltop_center
    }

    /** The outline of the balloon's background. */
    enum class BalloonShape {
        square
    }

    /** How the balloon comes and goes. */
    enum class BalloonAnimation {
        /** Appears at once; fades out (75 ms) when dismissed. */
        instantin_fade75_and_popout
    }

    private val handler = Handler(Looper.getMainLooper())
    private var timeoutPending = false
    private val timeout = Runnable {
        timeoutPending = false
        dismiss()
    }

    /** The window the balloon is shown in. */
    val popupWindow: PopupWindow = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isClippingEnabled = fitToScreen
        animationStyle = 0
    }

    init {
        if (dismissOnTap) {
            popupWindow.setTouchInterceptor { _, event ->
                // The tap still reaches the balloon's views; the balloon closes right after it.
                if (event.action == MotionEvent.ACTION_UP) handler.post { dismiss() }
                false
            }
        }
    }

    /**
     * Shows the balloon (again) next to its anchor. With [restartTimeToLive] a running time to live starts
     * over.
     */
    fun show(restartTimeToLive: Boolean) {
        // Without an anchor on screen there is nowhere to show the balloon.
        if (anchor == null || !anchor.isAttachedToWindow) return
        content.animate().cancel()
        content.alpha = 1f
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val anchorOnScreen = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val frame = Rect().also { anchor.getWindowVisibleDisplayFrame(it) }
        val width = if (content.layoutParams?.width == ViewGroup.LayoutParams.MATCH_PARENT) frame.width() else content.measuredWidth
        popupWindow.width = if (content.layoutParams?.width == ViewGroup.LayoutParams.MATCH_PARENT) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        var x = when (gravity) {
            BalloonGravity.alltop_allleft -> frame.left
            BalloonGravity.alltop_center -> anchorOnScreen[0] + anchor.width / 2 - width / 2
        }
        if (fitToScreen) x = x.coerceIn(frame.left, (frame.right - width).coerceAtLeast(frame.left))
        val y = anchorOnScreen[1] - content.measuredHeight

        if (popupWindow.isShowing) popupWindow.update(x, y, -1, -1)
        else popupWindow.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y)

        if (timeToLive > 0 && (restartTimeToLive || !timeoutPending)) {
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, timeToLive.toLong())
            timeoutPending = true
        }
    }

    /** Closes the balloon (with its animation). */
    fun dismiss() {
        handler.removeCallbacks(timeout)
        timeoutPending = false
        if (!popupWindow.isShowing) return
        when (animation) {
            BalloonAnimation.instantin_fade75_and_popout ->
                content.animate().alpha(0f).setDuration(75).withEndAction { if (popupWindow.isShowing) popupWindow.dismiss() }.start()
        }
    }

    class Builder(val context: Context, private val anchor: View?) {
        private var background: Drawable? = null
        private var layoutView: View? = null
        private var gravity = BalloonGravity.alltop_center
        private var dismissOnTap = false
        private var fitToScreen = true
        private var animation = BalloonAnimation.instantin_fade75_and_popout
        private var timeToLive = 0

        /** The background outline. */
        fun setShape(shape: BalloonShape) = apply {
            val density = context.resources.displayMetrics.density
            background = when (shape) {
                BalloonShape.square -> GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke((1 * density).toInt().coerceAtLeast(1), Color.LTGRAY)
                    cornerRadius = 2 * density
                }
            }
        }

        /** The view shown inside the balloon. */
        fun setLayoutView(view: View) = apply { layoutView = view }

        fun setGravity(gravity: BalloonGravity) = apply { this.gravity = gravity }

        /** Whether a tap on the balloon closes it. */
        fun setDismissOnTap(dismissOnTap: Boolean) = apply { this.dismissOnTap = dismissOnTap }

        /** Whether the balloon is moved to stay inside the screen. */
        fun setFitToScreen(fitToScreen: Boolean) = apply { this.fitToScreen = fitToScreen }

        fun setAnimation(animation: BalloonAnimation) = apply { this.animation = animation }

        /** How long the balloon stays, in milliseconds; 0 = until dismissed. */
        fun setTimeToLive(millis: Int) = apply { timeToLive = millis }

        /** Builds the balloon and shows it. */
        fun show(): BalloonPopup {
            val inner = layoutView ?: View(context)
            (inner.parent as? ViewGroup)?.removeView(inner)
            val frame = FrameLayout(context).apply {
                background = this@Builder.background
                layoutParams = ViewGroup.LayoutParams(inner.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(inner)
            }
            return BalloonPopup(anchor, frame, gravity, dismissOnTap, fitToScreen, animation, timeToLive).also { it.show(true) }
        }
    }
}
